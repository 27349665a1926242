package pt.bratevex.dif.oauth.remoteauth.impl.custom;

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
import pt.bratevex.utils.common.StringUtils;

/**
 * Login provider whose endpoints, key, secret and scope come from its settings. Subclasses swap the
 * settings, the id and the names of the user's fields in the protected resource.
 */
public class CustomRemoteAuth extends AbstractRemoteAuthProvider {

	public static final String ID = "Custom";

	@Override
	public String getAuthorizationUrl() {
		// OAuth 2.0 has no request token
		String authorizationUrl = getService().getAuthorizationUrl(null);
		DIFLogger.getLogger().debug(getName() + "'s Authorization URL: " + authorizationUrl);

		return authorizationUrl;
	}

	protected CustomRemoteAuthConfig getConfig() {
		return CustomRemoteAuthConfig.getInstance();
	}

	public String getId() {
		return ID;
	}

	@Override
	public String getName() {
		return getConfig().getName();
	}

	/**
	 * Builds a new service from the current settings on every call. The callback names this provider
	 * by its id. Logged and thrown on when the base URL is unknown.
	 */
	private OAuthService getService() {
		CustomRemoteAuthConfig config = getConfig();
		try {
			ServiceBuilder builder = new ServiceBuilder()
					.provider(new CustomApi(config.getAuthorizationURL(), config.getAccessTokenEndpointURL()))
					.apiKey(config.getApiKey()).apiSecret(config.getApiSecret())
					.callback(HttpUtils.getBaseURL() + "remoteauth?provider=" + getId() + "&remote_callback=true");
			if (StringUtils.isNotBlank(config.getScope()))
				builder.scope(config.getScope());

			return builder.build();
		} catch (InternalFrameworkException e) {
			errorLog.logError(getId() + " Remote Authentication", "Get Service", e);
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The names of the user's id, name and email in the protected resource's JSON.
	 */
	protected String[] getUserFields() {
		return new String[] {"id", "name", "email"};
	}

	@Override
	public Boolean isActive() {
		return getConfig().getActive();
	}

	@Override
	public RemoteUserData processCallback(String code) throws Exception {
		OAuthService service = getService();
		Token accessToken = service.getAccessToken(null, new Verifier(code));
		DIFLogger.getLogger().debug("Got the Access Token!");

		OAuthRequest request = new OAuthRequest(Verb.GET, getConfig().getProtectedResourceURL());
		service.signRequest(accessToken, request);
		// The Graph reads the token from this header only
		request.addHeader("Authorization", "Bearer " + accessToken.getToken());
		Response response = request.send();
		DIFLogger.getLogger().debug(response.getCode());
		DIFLogger.getLogger().debug(response.getBody());

		// The id is required, the name and email are optional
		String[] fields = getUserFields();
		JSONObject jsonObj = (JSONObject) JSONSerializer.toJSON(response.getBody());
		RemoteUserData result = new RemoteUserData(getId(), jsonObj.getString(fields[0]), getConfig().getUsePrefixForUsername());
		result.setName(jsonObj.optString(fields[1]).trim());
		result.setEmail(jsonObj.optString(fields[2]));
		result.setProfileId(getConfig().getUserProfile());
		result.setStatus(response.getCode());
		result.setOriginalResponse(response.getBody());

		return result;
	}
}
