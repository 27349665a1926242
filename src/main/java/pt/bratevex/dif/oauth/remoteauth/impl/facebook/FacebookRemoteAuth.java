package pt.bratevex.dif.oauth.remoteauth.impl.facebook;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.FacebookApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

import pt.bratevex.dif.exception.InternalFrameworkException;
import pt.bratevex.dif.oauth.remoteauth.AbstractRemoteAuthProvider;
import pt.bratevex.dif.oauth.remoteauth.RemoteUserData;
import pt.bratevex.dif.utils.http.HttpUtils;
import pt.bratevex.dif.utils.logging.DIFLogger;

public class FacebookRemoteAuth extends AbstractRemoteAuthProvider {

	// the id of the provider, used as a request parameter
	public static final String ID = "Facebook";

	/**
	 * Creates the authorize URL for the remote authentication provider's remote services
	 * 
	 * @return The authorize URL for the remote authentication provider's remote services
	 */
	@Override
	public String getAuthorizationUrl() {

		// no request token is used
		Token EMPTY_TOKEN = null;

		OAuthService service = getService();

		DIFLogger.getLogger().debug("=== " + FacebookRemoteAuthConfig.getInstance().getName() + "'s OAuth Workflow ===");

		DIFLogger.getLogger().debug("Fetching the Authorization URL...");
		// Scribe's FacebookApi uses OAuth 2.0, which has no request token. So null is passed, and
		// the URL is built from the key and callback only.
		String authorizationUrl = service.getAuthorizationUrl(EMPTY_TOKEN);
		DIFLogger.getLogger().debug("Got the Authorization URL!");
		DIFLogger.getLogger().debug(authorizationUrl);

		return authorizationUrl;
	}

	/**
	 * Gets the remote authentication provider's unique identifier.
	 * 
	 * It will be used internally to handle the DIF authentication process.
	 * 
	 * Each provider has a unique implementation of this interface that returns its unique id.
	 * 
	 * @return The remote authentication provider's unique identifier used internally to handle the DIF authentication
	 *         process.
	 */
	public String getId() {
		// ID is also the provider value in the callback URL and the default display name.
		return ID;
	}

	/**
	 * Gets the remote authentication provider's name to show some external entity, like for example the logged-in
	 * authentication remote data link on the top bar.
	 * 
	 * @return The remote authentication provider's name to show some external entity
	 */
	@Override
	public String getName() {
		return FacebookRemoteAuthConfig.getInstance().getName();
	}

	/**
	 * Gets the {@link OAuthService} instance for this current remote authentication provider
	 * 
	 * @return The {@link OAuthService} instance for this current remote authentication provider
	 */
	private OAuthService getService() {

		// Key and secret have no configured default. The service is built again on every call.
		String KEY = FacebookRemoteAuthConfig.getInstance().getApiKey();
		String SECRET = FacebookRemoteAuthConfig.getInstance().getApiSecret();
		OAuthService service = null;
		try {
			// The callback is the base URL followed by
			// remoteauth?provider=Facebook&remote_callback=true, so changing ID changes the URL
			// the provider calls back. If building fails, the error is logged and thrown on with
			// its cause.
			service = new ServiceBuilder().provider(FacebookApi.class).apiKey(KEY).apiSecret(SECRET).callback(HttpUtils.getBaseURL() + "remoteauth?provider=" + ID + "&remote_callback=true").build();
		} catch (InternalFrameworkException e) {
			this.errorLog.logError("Facebook Remote Authentication", "Get Service", e);
			throw new IllegalStateException(e);
		}

		return service;
	}

	@Override
	public Boolean isActive() {
		return FacebookRemoteAuthConfig.getInstance().getActive();
	}

	/**
	 * This method is called as a callback from the remote authentication provider when a call is made to the
	 * callback_url specified for the authentication provider. This method will be used internally to handle the DIF
	 * authentication process to get the partial data retrieved from the remote authentication provider.
	 * 
	 * @param code
	 *            The parameter <b>code</b> received at the callback_url, <b>some providers called this parameter
	 *            differently</p>
	 * 
	 * @return The {@link RemoteUserData} representing this user's identifier received from the remote provider and other
	 *         data retrieved (when available) or null if unsuccessful
	 * 
	 * @throws Exception
	 *             In case of error the exception will be thrown up the call stack
	 */
	@Override
	public RemoteUserData processCallback(String code) throws Exception {

		// no extra data send
		Token EMPTY_TOKEN = null;
		String PROTECTED_RESOURCE_URL = "https://graph.facebook.com/me";

		OAuthService service = getService();
		// The code received at the callback is the OAuth 2.0 verifier. With no request token, it
		// alone is exchanged for the access token.
		Verifier verifier = new Verifier(code);

		// trading a Request Token for an Access Token
		DIFLogger.getLogger().debug("Trading the Request Token for an Access Token...");
		Token accessToken = service.getAccessToken(EMPTY_TOKEN, verifier);
		DIFLogger.getLogger().debug("Got the Access Token!");

		// now let's go and ask for a protected resource!
		DIFLogger.getLogger().debug("Now we're going to access a protected resource...");
		OAuthRequest request = new OAuthRequest(Verb.GET, PROTECTED_RESOURCE_URL);

		service.signRequest(accessToken, request);
		Response response = request.send();
		DIFLogger.getLogger().debug(response.getCode());
		DIFLogger.getLogger().debug(response.getBody());

		// The body must be a JSON object. getString throws if id or name is missing.
		JSONObject jsonObj = (JSONObject) JSONSerializer.toJSON(response.getBody());

		String id = jsonObj.getString("id");
		String name = jsonObj.getString("name");

		// The user is identified by the remote id, not the display name, and the configuration
		// decides whether it gets a provider prefix. The HTTP status and raw body are stored with
		// the result.
		RemoteUserData result = new RemoteUserData(getId(), id, FacebookRemoteAuthConfig.getInstance().getUsePrefixForUsername());
		result.setName(name.trim());
		result.setProfileId(FacebookRemoteAuthConfig.getInstance().getUserProfile());
		result.setStatus(response.getCode());
		result.setOriginalResponse(response.getBody());

		return result;
	}

}
