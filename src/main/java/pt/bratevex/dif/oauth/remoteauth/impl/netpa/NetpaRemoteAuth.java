/*
 * Netpa login provider that reuses CustomRemoteAuth's whole OAuth flow and user field names,
 * swapping only the settings singleton and the id, which also appears in the callback URL and in
 * user ids.
 */
package pt.bratevex.dif.oauth.remoteauth.impl.netpa;

import pt.bratevex.dif.oauth.remoteauth.impl.custom.CustomRemoteAuth;
import pt.bratevex.dif.oauth.remoteauth.impl.custom.CustomRemoteAuthConfig;

/**
 * Netpa login provider: Custom's flow with its own settings.
 */
public class NetpaRemoteAuth extends CustomRemoteAuth {

	public static final String ID = "Netpa";

	@Override
	protected CustomRemoteAuthConfig getConfig() {
		return NetpaRemoteAuthConfig.getInstance();
	}

	@Override
	public String getId() {
		return ID;
	}
}
