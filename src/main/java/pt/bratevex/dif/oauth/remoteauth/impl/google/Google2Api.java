package pt.bratevex.dif.oauth.remoteauth.impl.google;

import pt.bratevex.dif.oauth.remoteauth.impl.custom.CustomApi;

/**
 * Google's OAuth 2.0 endpoints, for ServiceBuilder.provider, which needs a no-arg constructor.
 */
public class Google2Api extends CustomApi {

	public Google2Api() {
		super("https://accounts.google.com/o/oauth2/auth", "https://accounts.google.com/o/oauth2/token");
	}
}
