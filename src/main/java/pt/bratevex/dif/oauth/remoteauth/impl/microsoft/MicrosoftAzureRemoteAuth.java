package pt.bratevex.dif.oauth.remoteauth.impl.microsoft;

import pt.bratevex.dif.oauth.remoteauth.impl.custom.CustomRemoteAuth;
import pt.bratevex.dif.oauth.remoteauth.impl.custom.CustomRemoteAuthConfig;

/**
 * Microsoft Azure login provider: Custom's flow with its own settings, reading the user from the
 * Graph's fields.
 */
public class MicrosoftAzureRemoteAuth extends CustomRemoteAuth {

	public static final String ID = "Azure";

	@Override
	protected CustomRemoteAuthConfig getConfig() {
		return MicrosoftAzureRemoteAuthConfig.getInstance();
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	protected String[] getUserFields() {
		return new String[] {"id", "displayName", "mail"};
	}
}
