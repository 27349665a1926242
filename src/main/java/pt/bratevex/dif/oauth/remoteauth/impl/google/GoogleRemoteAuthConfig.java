/*
 * Holds the Google provider settings, which the framework's IConfigurations reader fills from the
 * dif2 configuration section named in the annotations. getInstance loads them on the first call
 * and caches them in a static field. The @ConfigDefault values on the getters supply defaults for
 * unset entries. GoogleRemoteAuth reads every setting through this singleton.
 */
package pt.bratevex.dif.oauth.remoteauth.impl.google;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;
import pt.bratevex.utils.config.annotations.ConfigVirtualPathForNode;

/**
 * Class for managing Google's configurations
 */
@ConfigID("dif2")
@ConfigSectionID("RemoteAuthentication/Clients/Google")
@ConfigVirtualPathForNode("dif2/Integrations/Authentication/RemoteAuthentication/OAuth/Google")
public class GoogleRemoteAuthConfig {

	private static GoogleRemoteAuthConfig instance;

	@ConfigIgnore
	public static GoogleRemoteAuthConfig getInstance() {

		if (instance == null) {
			try {
				// The reader is looked up in the IoC registry and builds a populated instance of
				// this class.
				instance = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class).readConfiguration(GoogleRemoteAuthConfig.class);
			} catch (Exception e) {
				e.printStackTrace();
				// A failed read leaves the cache null, so getInstance returns null and every later
				// call tries the read again.
				instance = null;
			}
		}
		return instance;
	}
	
	protected String name;
	protected String userProfile;
	private Boolean active;
	private String apiKey;
	private String apiSecret;
	private String scope;
	private Boolean usePrefixForUsername;

	@ConfigDefault("false")
	final public Boolean getActive() {
		// An unset or null value counts as inactive.
		return (active != null && active.booleanValue());
	}

	final public void setActive(Boolean active) {
		this.active = active;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getApiSecret() {
		return apiSecret;
	}

	public void setApiSecret(String apiSecret) {
		this.apiSecret = apiSecret;
	}

	@ConfigDefault("Google")
	public String getName() {
		return name;
	}

	final public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * The default scope is a space-separated list of two Google scopes.
	 */
	@ConfigDefault("https://mail.google.com/ https://www.googleapis.com/auth/userinfo.email")
	public String getScope() {
		
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}
	
	@ConfigDefault("true")
	final public Boolean getUsePrefixForUsername() {
		// The value is returned as is and may be null, unlike getActive.
		return usePrefixForUsername;
	}

	final public void setUsePrefixForUsername(Boolean usePrefixForUsername) {
		this.usePrefixForUsername = usePrefixForUsername;
	}

	public String getUserProfile() {
		return userProfile;
	}

	public void setUserProfile(String userProfile) {
		this.userProfile = userProfile;
	}
	
}
