/*
 * Drives CAS logins through the host's AuthenticationHandler redirect and its CAS endpoint. The
 * tests then check logout, unknown users, the session manager, query escaping and an inactive
 * Autenticação.Gov. casLogin follows the login redirect, decodes the service URL from the
 * Location, posts the user name to cas/login and follows redirects until none remain.
 */
package pt.bratevex.dif.centralauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;

import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.dif.controller.security.managers.ISessionManager;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import stubs.Host;

/**
 * CAS as the central authentication, through the host's AuthenticationHandler and the CAS stand-in.
 */
public class CasLoginTest {

	@BeforeClass
	public static void start() throws Exception {
		Host.setting("RemoteAuthentication", "centralAuthentication=CAS");
		Host.start();
	}

	private static Host casLogin(String user) throws Exception {
		Host browser = new Host().get("page?stage=difhomestage&loginparam=true");
		assertTrue(browser.location.contains("/AuthenticationHandler?goBackTo=page&stage=difhomestage"));
		browser.follow();
		// Adding 8 skips the characters of service=, so the rest of the Location is taken as the
		// encoded service URL.
		String service = URLDecoder.decode(browser.location.substring(browser.location.indexOf("service=") + 8), "UTF-8");
		browser.post("cas/login", "service", service, "username", user);
		while (browser.location != null)
			browser.follow();
		return browser;
	}

	@Test
	public void casUserIsLoggedInWithoutPasswordAndLoggedOut() throws Exception {
		for (String user : new String[] {"jsmith", "admin"}) {
			Host browser = casLogin(user);
			assertEquals(user, Host.find("<span id=\"user\">([^<]*)<", browser.body));
			browser.get("page?stage=difhomestage&logoutparam=true");
			assertTrue(browser.location.endsWith("/cas/logout"));
			assertNull(browser.user());
		}
	}

	@Test
	public void casUserUnknownToTheIdentityManagerIsNotLoggedIn() throws Exception {
		Host browser = casLogin("nobody");
		assertNull(Host.find("<span id=\"user\">([^<]*)<", browser.body));
		assertTrue(browser.body.contains("<li class=\"error\">"));
	}

	@Test
	public void sessionManagerSkipsThePasswordCheck() throws Exception {
		ISessionManager sessions = DIFIoCRegistry.getRegistry().getImplementation(ISessionManager.class);
		// With CAS as the central authentication, a direct session manager login with a wrong
		// password still returns the known user.
		assertEquals("jsmith", sessions.logIn("cas-test", "jsmith", "wrong").getUser().getID());
	}

	@Test
	public void onlySamlParametersReachTheCodeUnescaped() throws Exception {
		String location = new Host().get("page?stage=difhomestage&loginparam=true&RelayState=a%3Cb&note=a%3C'b").location;
		// RelayState passes through percent-encoded as given. Any other parameter comes back
		// HTML-escaped and then URL-encoded: a<'b becomes a&lt;'b, which is encoded as
		// a%26lt%3B%27b.
		assertTrue(location, location.contains("&RelayState=a%3Cb&"));
		assertTrue(location, location.contains("&note=a%26lt%3B%27b"));
	}

	@Test
	public void autenticacaoGovInactiveInItsSettingsDoesNothing() throws Exception {
		Host browser = new Host().get("page?stage=difhomestage&loginparam=true&caimpl=AutenticacaoGov");
		assertEquals(200, browser.status);
		// While inactive, the login request just renders the home page and never points at the
		// identity provider.
		assertTrue(browser.body.contains("<h1>Home</h1>") && !browser.body.contains("idp/"));
	}
}
