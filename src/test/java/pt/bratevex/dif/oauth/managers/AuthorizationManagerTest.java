/*
 * Calls AuthorizationManager's static methods directly, without the host: a code is registered
 * with AuthorizationData holding a client and a user, and every lookup passes both the code and a
 * client id. Each test uses its own code name so that no test depends on entries left by another.
 */
package pt.bratevex.dif.oauth.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pt.bratevex.dif.oauth.remoteauth.AuthorizationData;

/**
 * A code is valid only for its client, until it expires or is removed.
 */
public class AuthorizationManagerTest {

	@Test
	public void registeredCodeIsValidForItsClientOnly() {
		AuthorizationData data = new AuthorizationData("client1", "user1");
		AuthorizationManager.register("code1", data);

		assertTrue(AuthorizationManager.isValid("code1", "client1"));
		assertEquals("user1", AuthorizationManager.get("code1", "client1").getUserId());
		// A known code asked for with another client counts as invalid and yields null rather than
		// its data.
		assertFalse(AuthorizationManager.isValid("code1", "client2"));
		assertNull(AuthorizationManager.get("code1", "client2"));
		assertFalse(AuthorizationManager.isValid("unknown", "client1"));
	}

	@Test
	public void expiredCodeIsNotValid() {
		AuthorizationManager.register("code2", new AuthorizationData("client1", "user1") {
			{
				// The anonymous subclass's initializer moves creationTime back by TIME_OUT plus
				// one second; the *1000 means creationTime is held in milliseconds while TIME_OUT
				// is in seconds.
				creationTime -= (TIME_OUT + 1) * 1000;
			}
		});

		assertFalse(AuthorizationManager.isValid("code2", "client1"));
	}

	@Test
	public void removedCodeIsNotValid() {
		AuthorizationManager.register("code3", new AuthorizationData("client1", "user1"));
		AuthorizationManager.remove("code3");

		assertFalse(AuthorizationManager.isValid("code3", "client1"));
		assertNull(AuthorizationManager.get("code3", "client1"));
	}
}
