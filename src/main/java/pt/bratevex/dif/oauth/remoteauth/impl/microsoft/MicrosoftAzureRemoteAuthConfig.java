/*
 * Holds the Azure provider's settings as a lazily read singleton and adds no fields to
 * CustomRemoteAuthConfig. The overriding getters return the inherited values and carry
 * @ConfigDefault values for Microsoft's token and authorize endpoints, the Graph's current-user
 * resource, the User.Read scope and the display name.
 */
package pt.bratevex.dif.oauth.remoteauth.impl.microsoft;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.oauth.remoteauth.impl.custom.CustomRemoteAuthConfig;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;
import pt.bratevex.utils.config.annotations.ConfigVirtualPathForNode;

/**
 * Settings for the Microsoft Azure OAuth provider, in section RemoteAuthentication/Clients/Azure. The
 * endpoints default to Microsoft's identity platform and the Graph's current user.
 */
@ConfigID("dif2")
@ConfigSectionID("RemoteAuthentication/Clients/Azure")
@ConfigVirtualPathForNode("dif2/Remote Authentication/OAuth/Azure")
public class MicrosoftAzureRemoteAuthConfig extends CustomRemoteAuthConfig {

	private static MicrosoftAzureRemoteAuthConfig instance;

	/**
	 * Reads the section on the first call and caches the result. When reading throws, the stack
	 * trace is printed and null is returned; instance stays null, so the next call reads again.
	 */
	@ConfigIgnore
	public static MicrosoftAzureRemoteAuthConfig getInstance() {
		if (instance == null) {
			try {
				instance = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class).readConfiguration(MicrosoftAzureRemoteAuthConfig.class);
			} catch (Exception e) {
				e.printStackTrace();
				instance = null;
			}
		}
		return instance;
	}

	@Override
	@ConfigDefault("https://login.microsoftonline.com/common/oauth2/v2.0/token")
	public String getAccessTokenEndpointURL() {
		return super.getAccessTokenEndpointURL();
	}

	@Override
	@ConfigDefault("https://login.microsoftonline.com/common/oauth2/v2.0/authorize")
	public String getAuthorizationURL() {
		return super.getAuthorizationURL();
	}

	@Override
	@ConfigDefault("Azure")
	public String getName() {
		// Returns the inherited field directly rather than going through super, as the endpoint
		// getters do.
		return name;
	}

	@Override
	@ConfigDefault("https://graph.microsoft.com/v1.0/me")
	public String getProtectedResourceURL() {
		return protectedResourceURL;
	}

	@Override
	@ConfigDefault("User.Read")
	public String getScope() {
		return super.getScope();
	}
}
