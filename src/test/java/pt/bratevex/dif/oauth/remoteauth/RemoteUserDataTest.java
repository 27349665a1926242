package pt.bratevex.dif.oauth.remoteauth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The user id of a remote user: prefixed by its provider when the provider's setting asks for it.
 */
public class RemoteUserDataTest {

	@Test
	public void prefixFollowsTheSettingAndSurvivesANewId() throws Exception {
		RemoteUserData data = new RemoteUserData("Google", "Ann.Lee@gmail.com", true);
		data.setUserId("ann.lee");
		assertEquals("Google__ann.lee", data.getUserId());
		assertEquals("u1", new RemoteUserData("Custom", "u1", false).getUserId());
	}

	@Test(expected = Exception.class)
	public void userIdIsRequired() throws Exception {
		new RemoteUserData("Custom", null, true);
	}
}
