/*
 * Runs the OAuth provider flow and the remote-login interceptor end to end against the shared
 * host, acting as browsers through Host. start() writes one custom client and four provider
 * entries, then starts the host, so every test reads the same settings. login, code and failed are
 * shared helpers: login returns a Host whose cookie jar holds a logged-in session, code drives
 * oauthauthorize for that session and extracts the code, and failed recognises the host's error
 * redirect. The access-token test has to call code first, because a code exists only after an
 * authorized browser has asked for one.
 */
package pt.bratevex.dif.oauth.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URLEncoder;

import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.security.managers.ISessionManager;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.oauth.managers.ClientManager;
import stubs.Host;

/**
 * The OAuth provider side (oauthauthorize, oauthaccesstoken), the providers the login stage lists, and the OAuth
 * interceptor around the host's login and logout.
 */
public class ProviderListenersTest {

	private static final String CALLBACK = "http://app.example/cb?app=1";

	/**
	 * redirect_uri is left open so each call can append an encoded or a raw callback;
	 * AUTHORIZE.substring(15) drops the 15 characters of "oauthauthorize?", which leaves just the
	 * parameters.
	 */
	private static final String AUTHORIZE = "oauthauthorize?client_id=app1&response_type=code&redirect_uri=";

	@BeforeClass
	public static void start() throws Exception {
		// Custom is active and shown as "Campus" in the provider list; app2's name "other" differs
		// from its key and app3 has no secret, which the ClientManager test relies on.
		Host.setting("RemoteAuthentication/Clients/Custom", "active=true", "name=Campus");
		Host.setting("RemoteAuthentication/Provider/app1", "name=app1", "secret=s3cret", "callbackURL=" + CALLBACK);
		Host.setting("RemoteAuthentication/Provider/app2", "name=other", "secret=s3cret", "callbackURL=" + CALLBACK);
		Host.setting("RemoteAuthentication/Provider/app3", "name=app3", "callbackURL=" + CALLBACK);
		Host.setting("RemoteAuthentication/Provider/app4", "name=app4", "callbackURL=http://app.example/cb");
		Host.start();
	}

	/**
	 * Each new Host has its own CookieManager, so every call yields a separate session; wrong
	 * credentials still return the Host, only not logged in.
	 */
	private static Host login(String user, String password) throws Exception {
		Host browser = new Host();
		browser.post("page", "stage", "difhomestage", "_user", user, "_pass", password);
		return browser;
	}

	/**
	 * Redirects are not followed, so location is the callback URL the host answered with; +5 skips
	 * "code=", e.g. "...&code=ab12" gives "ab12".
	 */
	private static String code(Host browser) throws Exception {
		browser.get(AUTHORIZE + URLEncoder.encode(CALLBACK, "UTF-8"));
		assertTrue(browser.location, browser.location.startsWith(CALLBACK + "&remote_callback=true&code="));
		return browser.location.substring(browser.location.indexOf("code=") + 5);
	}

	/**
	 * A rejected request shows up here as a 302 to the general error page rather than an error
	 * status, so both must hold.
	 */
	private static boolean failed(Host browser) {
		return browser.status == 302 && browser.location.contains("internal/generalServletError.jsp");
	}

	@Test
	public void loginStageListsActiveProviders() throws Exception {
		Host browser = new Host();
		// Only the active Custom client appears, as a single list item linking to remoteauth with
		// its display name.
		assertEquals("<ul id=\"providers\"><li class=\"provider\" data-id=\"Custom\"><a href=\"remoteauth?provider=Custom&authorization_url=true\">Campus</a></li></ul>",
				Host.find("(<ul id=\"providers\">.*?</ul>)", browser.get("page?stage=LoginStage").body));
		// Google has no settings here, so asking for its authorization URL is answered with 400.
		assertEquals(400, browser.get("remoteauth?provider=Google&authorization_url=true").status);
	}

	@Test
	public void authorizeSendsToLoginThenBackWithCode() throws Exception {
		String callback = URLEncoder.encode(CALLBACK, "UTF-8");
		Host browser = new Host().get(AUTHORIZE + callback);
		// An anonymous authorize request is sent to the login stage in popup mode, carrying the
		// authorize parameters so that the flow can resume after login.
		assertTrue(browser.location, browser.location.endsWith("page?stage=LoginStage&popup_mode=true&remoteauth=true&" + AUTHORIZE.substring(15) + callback));
		browser.follow().submit("_user", "jsmith", "_pass", "jsmith");
		assertEquals(CALLBACK, Host.hidden(browser.body).get("redirect_uri"));
		// The correct password sends the browser back to the same authorize URL, and following
		// that redirect now yields a code.
		browser.submit("_user", "jsmith", "_pass", "jsmith1");
		assertTrue(browser.location, browser.location.endsWith(AUTHORIZE + callback));
		assertTrue(browser.location, browser.follow().location.startsWith(CALLBACK + "&remote_callback=true&code="));
		browser.get("oauthauthorize?client_id=app4&response_type=code&redirect_uri=http://app.example/cb");
		assertTrue(browser.location, browser.location.startsWith("http://app.example/cb?remote_callback=true&code="));
		// An unknown client, a response_type other than code, and a redirect_uri that differs from
		// the configured callback each end in the error redirect.
		assertTrue(failed(browser.get("oauthauthorize?client_id=app9&response_type=code&redirect_uri=" + callback)));
		assertTrue(failed(browser.get("oauthauthorize?client_id=app1&response_type=token&redirect_uri=" + callback)));
		assertTrue(failed(browser.get(AUTHORIZE + "http://evil.example/cb")));
	}

	@Test
	public void accessTokenForCodeOnce() throws Exception {
		// Values sit at odd indices: request[1] is grant_type, request[7] client_secret and
		// request[9] code.
		String[] request = {"grant_type", "authorization_code", "redirect_uri", CALLBACK, "client_id", "app1", "client_secret", "wrong", "code", code(login("admin", "admin"))};
		Host client = new Host();
		assertTrue(failed(client.post("oauthaccesstoken", request)));
		request[7] = "s3cret";
		client.post("oauthaccesstoken", request);
		JSONObject json = JSONObject.fromObject(client.body);
		// Both tokens are 32 lowercase hex characters.
		assertTrue(json.getString("access_token").matches("[0-9a-f]{32}") && json.getString("refresh_token").matches("[0-9a-f]{32}"));
		assertEquals("3600", json.getString("expires_in"));
		// A second exchange of the same code fails, so a code is good for one token only.
		assertTrue(failed(client.post("oauthaccesstoken", request)));
		request[9] = code(login("jsmith", "jsmith1"));
		// A fresh, unused code still fails when grant_type is blank.
		request[1] = " ";
		assertTrue(failed(client.post("oauthaccesstoken", request)));
	}

	@Test
	public void clientNeedsItsOwnNameAndASecret() throws Exception {
		assertTrue(ClientManager.clientExists("app1"));
		// app2 is configured, but its name "other" does not match its key, so it does not count as
		// a client and has no configuration.
		assertFalse(ClientManager.clientExists("app2"));
		assertNull(ClientManager.getConf("app2"));
		// Secrets are compared case-sensitively, and a client without a secret accepts neither a
		// null nor an empty one.
		assertFalse(ClientManager.isValid("app1", "S3CRET"));
		assertFalse(ClientManager.isValid("app3", null));
		assertFalse(ClientManager.isValid("app3", ""));
	}

	/**
	 * Finds this browser's server-side session from its own JSESSIONID cookie; the part from the
	 * first dot on is cut off, e.g. "abc.node0" becomes "abc". It gives null before any request
	 * has set the cookie, which is why the interceptor test first gets "page".
	 */
	private static IDIFSession session(Host browser) {
		for (HttpCookie cookie : ((CookieManager) browser.http.cookieHandler().get()).getCookieStore().getCookies())
			if (cookie.getName().equals("JSESSIONID"))
				return DIFIoCRegistry.getRegistry().getImplementation(ISessionManager.class).getSession(cookie.getValue().replaceAll("\\..*", ""));
		return null;
	}

	@Test
	public void interceptorRedirectsAfterLoginOnceAndOnProviderLogout() throws Exception {
		Host browser = new Host().get("page");
		session(browser).addAttribute("REMOTE_AUTHENTICATION_LOGIN_REDIRECT_URL", "http://app.example/welcome");
		browser.post("page", "stage", "difhomestage", "_user", "admin", "_pass", "wrong");
		assertNull(browser.location);
		browser.post("page", "stage", "difhomestage", "_user", "admin", "_pass", "admin");
		assertEquals("http://app.example/welcome", browser.location);
		// After a logout and a new login there is no redirect, so the stored URL no longer
		// applies.
		browser.get("page?logoutparam=true");
		browser.post("page", "stage", "difhomestage", "_user", "admin", "_pass", "admin");
		assertNull(browser.location);
		session(browser).addAttribute("REMOTE_AUTHENTICATION_PROVIDER_LOGOUT_URL", "http://provider.example/logout");
		browser.get("page?stage=difhomestage&logoutparam=true");
		assertEquals("http://provider.example/logout", browser.location);
		assertNull(browser.user());
	}
}
