/*
 * Runs Google sign-in through the Scribe OAuth library, with every setting read from the
 * GoogleRemoteAuthConfig singleton. getAuthorizationUrl and processCallback each call getService,
 * which builds a new OAuthService from the current key, secret, scope and callback. The caller
 * first sends the user to the authorization URL, then passes the code from the redirect to
 * processCallback. That method exchanges the code for an access token, fetches the user's profile
 * as JSON and maps it into a RemoteUserData.
 */
package pt.bratevex.dif.oauth.remoteauth.impl.google;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.scribe.builder.ServiceBuilder;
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

public class GoogleRemoteAuth extends AbstractRemoteAuthProvider {

	public static final String ID = "Google";

	@Override
	public String getAuthorizationUrl() {

		// This flow uses no request token, so null is passed to Scribe both here and in
		// processCallback.
		Token EMPTY_TOKEN = null;
		OAuthService service = getService();

		DIFLogger.getLogger().debug("=== " + GoogleRemoteAuthConfig.getInstance().getName() + "'s OAuth Workflow ===");

		DIFLogger.getLogger().debug("Fetching the Authorization URL...");
		String authorizationUrl = service.getAuthorizationUrl(EMPTY_TOKEN);
		DIFLogger.getLogger().debug("Got the Authorization URL!");
		DIFLogger.getLogger().debug(authorizationUrl);

		return authorizationUrl;
	}

	public String getId() {
		return ID;
	}

	@Override
	public String getName() {
		
		return GoogleRemoteAuthConfig.getInstance().getName();
	}

	private OAuthService getService() {

		String SCOPE = GoogleRemoteAuthConfig.getInstance().getScope();
		String KEY = GoogleRemoteAuthConfig.getInstance().getApiKey();
		String SECRET = GoogleRemoteAuthConfig.getInstance().getApiSecret();

		OAuthService service = null;

		try {
			service = new ServiceBuilder().provider(Google2Api.class).apiKey(KEY).apiSecret(SECRET)
					.callback(HttpUtils.getBaseURL() + "remoteauth?provider=" + ID + "&remote_callback=true")
					.scope(SCOPE).build();
		} catch (InternalFrameworkException e) {
			// Only getBaseURL can throw the checked exception here. The error is logged and
			// thrown on with its cause.
			errorLog.logError("Google Remote Authentication", "Get Service", e);
			throw new IllegalStateException(e);
		}

		return service;
	}

	@Override
	public Boolean isActive() {
		
		return GoogleRemoteAuthConfig.getInstance().getActive();
	}

	@Override
	public RemoteUserData processCallback(String code) throws Exception {

		Token EMPTY_TOKEN = null;

		String PROTECTED_RESOURCE_URL = "https://www.googleapis.com/oauth2/v1/userinfo?alt=json";

		OAuthService service = getService();
		Verifier verifier = new Verifier(code);
		DIFLogger.getLogger().debug("Trading the Request Token for an Access Token...");
		// The redirect code is wrapped in a Verifier and exchanged for the access token, using a
		// service rebuilt from the configuration as it is now.
		Token accessToken = service.getAccessToken(EMPTY_TOKEN, verifier);
		DIFLogger.getLogger().debug("Got the Access Token!");

		// Now let's go and ask for a protected resource!
		DIFLogger.getLogger().debug("Now we're going to access a protected resource...");

		OAuthRequest request = new OAuthRequest(Verb.GET, PROTECTED_RESOURCE_URL);
		// Signing adds the access token to the userinfo request before it is sent.
		service.signRequest(accessToken, request);
		Response response = request.send();

		DIFLogger.getLogger().debug(response.getCode());
		DIFLogger.getLogger().debug(response.getBody());

		JSONObject jsonObj = (JSONObject)JSONSerializer.toJSON( response.getBody() );
		// The email is required because getString fails when the key is absent; both name parts
		// are optional.
		String email = jsonObj.getString( "email" );
		String name = "";
		if (jsonObj.containsKey("given_name"))
			name = jsonObj.getString( "given_name" );
		// The space is always added and trimmed later: only "Ana" gives "Ana " then "Ana", and no
		// names give " " then "".
		name +=  " ";
		if (jsonObj.containsKey("family_name"))
			name += jsonObj.getString( "family_name" );

		RemoteUserData result = new RemoteUserData(getId(), email, GoogleRemoteAuthConfig.getInstance().getUsePrefixForUsername());

		result.setUserId(email.toLowerCase().replace("@gmail.com", ""));
		result.setEmail(email);
		result.setName(name.trim());
		result.setProfileId(GoogleRemoteAuthConfig.getInstance().getUserProfile());
		result.setStatus(response.getCode());
		result.setOriginalResponse(response.getBody());

		return result;
	}
}
