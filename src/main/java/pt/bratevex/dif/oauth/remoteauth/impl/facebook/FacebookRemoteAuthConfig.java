/*
 * Holds the Facebook OAuth client settings: the activation flag, API key and secret, display name,
 * user profile and a username-prefix switch. They are bound to the
 * RemoteAuthentication/Clients/Facebook section of dif2 and also shown under a virtual path.
 * getInstance lazily reads one shared copy through the configuration service. FacebookRemoteAuth
 * calls it each time it builds its service, reports its name or active state, or fills in a new
 * RemoteUserData.
 */
package pt.bratevex.dif.oauth.remoteauth.impl.facebook;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;
import pt.bratevex.utils.config.annotations.ConfigVirtualPathForNode;

/**
 * Stores the configurations for the {@link FacebookRemoteAuth} authentication provider.
 * 
 */
@ConfigID("dif2")
@ConfigSectionID(value = "RemoteAuthentication/Clients/Facebook")
@ConfigVirtualPathForNode("dif2/Integrations/Authentication/RemoteAuthentication/OAuth/Facebook")
public class FacebookRemoteAuthConfig {

	/**
	 * Shared copy; null until a read succeeds, and it stays null after a failure.
	 */
	private static FacebookRemoteAuthConfig	instance;

	@ConfigIgnore
	public static FacebookRemoteAuthConfig getInstance() {
		if (instance == null) {
			try {
				instance = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class).readConfiguration(FacebookRemoteAuthConfig.class);
			} catch (Exception e) {
				// The failure is printed and null is returned, so callers such as
				// FacebookRemoteAuth will fail when they use the result; the next call retries.
				e.printStackTrace();
				instance = null;
			}
		}

		return instance;
	}

	private Boolean	active;

	/**
	 * The key and secret are handed to ServiceBuilder when the OAuth service is built.
	 */
	private String	apiKey;

	private String	apiSecret;

	protected String name;

	protected String userProfile;

	private Boolean	usePrefixForUsername;

	@ConfigDefault("false")
	public final Boolean getActive() {
		// Maps an unset flag to false, so isActive never gets null; for example, a missing setting
		// reads as inactive.
		return this.active == null ? false : this.active;
	}

	public String getApiKey() {
		return this.apiKey;
	}

	public void setApiKey(String key) {
		this.apiKey = key;
	}

	public String getApiSecret() {
		return this.apiSecret;
	}

	public void setApiSecret(String secret) {
		this.apiSecret = secret;
	}
	
	/**
	 * By default the display name is the provider ID, "Facebook".
	 */
	@ConfigDefault(FacebookRemoteAuth.ID)
	public String getName() {
		return this.name;
	}

	@ConfigDefault("true")
	public final Boolean getUsePrefixForUsername() {
		// Unlike getActive, this returns the raw field, so it can be null if nothing was loaded;
		// the value goes straight into the RemoteUserData constructor.
		return this.usePrefixForUsername;
	}

	/**
	 * Passed on as the profile id of each remote user that FacebookRemoteAuth creates.
	 */
	public String getUserProfile() {
		return userProfile;
	}

	public final void setActive(Boolean active) {
		this.active = active;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setUsePrefixForUsername(Boolean usePrefixForUsername) {
		this.usePrefixForUsername = usePrefixForUsername;
	}

	public void setUserProfile(String userProfile) {
		this.userProfile = userProfile;
	}
	
}
