/*
 * Configures Scribe for the OAuth 2.0 authorization code flow against two endpoints given at
 * construction. getAuthorizationUrl builds the browser redirect from the authorization URL.
 * createService returns a service whose getAccessToken posts the code to the token endpoint with
 * the client credentials, the redirect URI and the grant type. That exchange uses
 * getAccessTokenVerb and getAccessTokenEndpoint, and parses the answer with
 * getAccessTokenExtractor. Subclasses fix both endpoints through the constructor.
 */
package pt.bratevex.dif.oauth.remoteauth.impl.custom;

import org.scribe.builder.api.DefaultApi20;
import org.scribe.extractors.AccessTokenExtractor;
import org.scribe.extractors.JsonTokenExtractor;
import org.scribe.model.OAuthConfig;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuth20ServiceImpl;
import org.scribe.oauth.OAuthService;
import org.scribe.utils.OAuthEncoder;

/**
 * OAuth 2.0 authorization code flow on the given endpoints. The code is traded by a POST with
 * grant_type=authorization_code, and the token is read from a JSON answer.
 */
public class CustomApi extends DefaultApi20 {

	private final String accessTokenEndpoint;

	private final String authorizationURL;

	public CustomApi(String authorizationURL, String accessTokenEndpoint) {
		this.authorizationURL = authorizationURL;
		this.accessTokenEndpoint = accessTokenEndpoint;
	}

	@Override
	public OAuthService createService(final OAuthConfig config) {
		// The anonymous subclass keeps the rest of OAuth20ServiceImpl, such as request signing,
		// and replaces only the token exchange.
		return new OAuth20ServiceImpl(this, config) {

			@Override
			public Token getAccessToken(Token requestToken, Verifier verifier) {
				// Scribe's own implementation sends these in the query string and without the grant type
				OAuthRequest request = new OAuthRequest(getAccessTokenVerb(), getAccessTokenEndpoint());
				request.addBodyParameter("code", verifier.getValue());
				request.addBodyParameter("client_id", config.getApiKey());
				request.addBodyParameter("client_secret", config.getApiSecret());
				request.addBodyParameter("redirect_uri", config.getCallback());
				request.addBodyParameter("grant_type", "authorization_code");
				// Whatever the response status, the body goes straight to the JSON extractor,
				// which has to find access_token in it.
				return getAccessTokenExtractor().extract(request.send().getBody());
			}
		};
	}

	@Override
	public String getAccessTokenEndpoint() {
		return accessTokenEndpoint;
	}

	@Override
	public AccessTokenExtractor getAccessTokenExtractor() {
		return new JsonTokenExtractor();
	}

	@Override
	public Verb getAccessTokenVerb() {
		return Verb.POST;
	}

	@Override
	public String getAuthorizationUrl(OAuthConfig config) {
		// Joins with & when the configured URL already has a query, so an authorization URL ending
		// in ?tenant=x becomes ?tenant=x&response_type=code&client_id=..., and with ? otherwise;
		// the key and the callback are URL-encoded.
		String url = authorizationURL + (authorizationURL.contains("?") ? "&" : "?") + "response_type=code&client_id="
				+ OAuthEncoder.encode(config.getApiKey()) + "&redirect_uri=" + OAuthEncoder.encode(config.getCallback());
		// A scope parameter is added only when the config has a scope, so a provider built without
		// one sends none.
		return config.hasScope() ? url + "&scope=" + OAuthEncoder.encode(config.getScope()) : url;
	}
}
