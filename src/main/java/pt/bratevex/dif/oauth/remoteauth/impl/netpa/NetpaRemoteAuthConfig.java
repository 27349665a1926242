/*
 * Netpa's settings, read once from section RemoteAuthentication/Clients/Netpa into a cached
 * singleton. The class adds no fields to CustomRemoteAuthConfig and gives a default only to the
 * display name.
 */
package pt.bratevex.dif.oauth.remoteauth.impl.netpa;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.oauth.remoteauth.impl.custom.CustomRemoteAuthConfig;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;
import pt.bratevex.utils.config.annotations.ConfigVirtualPathForNode;

/**
 * Settings for the Netpa OAuth provider: the same as Custom's, in section RemoteAuthentication/Clients/Netpa.
 */
@ConfigID("dif2")
@ConfigSectionID("RemoteAuthentication/Clients/Netpa")
@ConfigVirtualPathForNode("dif2/Remote Authentication/OAuth/Netpa")
public class NetpaRemoteAuthConfig extends CustomRemoteAuthConfig {

	private static NetpaRemoteAuthConfig instance;

	/**
	 * On a read failure the error is printed and null is returned. Because instance stays null,
	 * the next call retries, and until then NetpaRemoteAuth's getConfig receives null.
	 */
	@ConfigIgnore
	public static NetpaRemoteAuthConfig getInstance() {
		if (instance == null) {
			try {
				instance = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class).readConfiguration(NetpaRemoteAuthConfig.class);
			} catch (Exception e) {
				e.printStackTrace();
				instance = null;
			}
		}
		return instance;
	}

	@Override
	@ConfigDefault("Netpa")
	public String getName() {
		return name;
	}
}
