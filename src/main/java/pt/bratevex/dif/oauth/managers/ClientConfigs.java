package pt.bratevex.dif.oauth.managers;

/**
 * Settings of one client of the OAuth provider side, read from section
 * RemoteAuthentication/Provider/<clientId> of dif2.
 */
public class ClientConfigs {

	private String callbackURL;

	private String name;

	private String secret;

	public String getCallbackURL() {
		return callbackURL;
	}

	public String getName() {
		return name;
	}

	public String getSecret() {
		return secret;
	}

	public void setCallbackURL(String callbackURL) {
		this.callbackURL = callbackURL;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}
}
