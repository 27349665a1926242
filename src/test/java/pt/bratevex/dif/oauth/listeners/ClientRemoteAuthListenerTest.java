/*
 * Signs in through each OAuth client provider, each pointed at the host's own per-provider
 * authorize, token and me endpoints. login asks remoteauth for the authorization URL and checks
 * its client id and callback. It then fills the provider's hidden form with the user's fields,
 * posts it and follows the redirect into the callback. Finally it looks the logged-in user up in
 * the identity manager.
 */
package pt.bratevex.dif.oauth.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import stubs.Host;

/**
 * OAuth client login through remoteauth with each provider, as the login stage's popup drives it.
 */
public class ClientRemoteAuthListenerTest {

	@BeforeClass
	public static void start() throws Exception {
		// All five providers get the same kind of key, secret, profile and endpoint settings
		// before start, each keyed by its id.
		for (String id : new String[] {"Google", "Facebook", "Custom", "Netpa", "Azure"}) {
			String standIn = "http://localhost:" + Host.port() + "/oauth-standin/" + id.toLowerCase();
			Host.setting("RemoteAuthentication/Clients/" + id, "active=true", "apiKey=" + id + "Key", "apiSecret=s", "userProfile=" + id + "Users",
					"authorizationURL=" + standIn + "/authorize", "accessTokenEndpointURL=" + standIn + "/token", "protectedResourceURL=" + standIn + "/me");
		}
		Host.start();
	}

	/** Signs in at the provider as the given user and comes back through the callback; returns the user created. */
	private static IDIFUser login(String provider, String id, String name, String email) throws Exception {
		Host browser = new Host();
		String url = browser.get("remoteauth?provider=" + provider + "&authorization_url=true").body;
		// The callback must carry the provider and remote_callback=true, as CustomRemoteAuth
		// builds it, URL-encoded inside the authorization URL.
		assertTrue(url, url.contains("client_id=" + provider + "Key&redirect_uri="
				+ URLEncoder.encode(Host.base + "remoteauth?provider=" + provider + "&remote_callback=true", "UTF-8")));
		Map<String, String> form = Host.hidden(browser.get(url).body);
		form.put("id", id);
		form.put("name", name);
		form.put("email", email);
		browser.post(url, form).follow();
		// The callback page reloads the opener window, which is what the popup flow needs to
		// finish.
		assertTrue(browser.body.contains("window.opener.location"));
		String user = browser.user();
		return DIFIoCRegistry.getRegistry().getImplementation(IIdentityManager.class).getUser(user);
	}

	@Test
	public void loginWithEachProviderCreatesThenReusesTheUser() throws Exception {
		for (String provider : new String[] {"Custom", "Netpa", "Azure", "Facebook"}) {
			IDIFUser user = login(provider, "u1", "Ann Lee", "ann@example.org");
			assertEquals(provider + "__u1", user.getID());
			assertEquals("Ann Lee", user.getName());
			// Facebook's stored email comes back as a single space rather than the given address.
			assertEquals(provider.equals("Facebook") ? " " : "ann@example.org", user.getEmail());
			assertEquals(provider + "Users", user.getProfileID());
			assertEquals(provider + "__u2", login(provider, "u2", "Bob", "bob@example.org").getID());
			// A second login with the same id returns the stored user, who keeps the first name.
			assertEquals("Ann Lee", login(provider, "u1", "Other", "other@example.org").getName());
		}
		IDIFUser user = login("Google", "g1", "Ann Lee", "Ann.Lee@gmail.com");
		// Google builds ids from the email rather than the provider id: the lowercased local part
		// for gmail.com, and the whole address for any other domain.
		assertEquals("Google__ann.lee", user.getID());
		assertEquals("Ann.Lee@gmail.com", user.getEmail());
		assertEquals("Ann Lee", user.getName());
		assertEquals("GoogleUsers", user.getProfileID());
		assertEquals("Google__bob@example.org", login("Google", "g2", "Bob", "bob@example.org").getID());
	}

	@Test
	public void unknownProviderAndForeignCodeAreRefused() throws Exception {
		Host browser = new Host();
		// An unknown provider name answers 400, and a code the provider never issued sends the
		// browser to the general error page.
		assertEquals(400, browser.get("remoteauth?provider=Twitter&authorization_url=true").status);
		browser.get("remoteauth?provider=Custom&remote_callback=true&code=forged");
		assertTrue(browser.location.contains("internal/generalServletError.jsp"));
		assertNull(browser.user());
	}
}
