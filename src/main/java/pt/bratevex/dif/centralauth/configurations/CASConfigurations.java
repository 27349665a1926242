/*
 * Holds three switches for CAS accounts, covering password change, password recovery and
 * registration. Annotations bind them to the RemoteAuthentication/CAS section of the dif2
 * configuration and mark the section private. getInstance lazily loads one shared copy through the
 * configuration service in the IoC registry, and each getter declares false as its default.
 */
package pt.bratevex.dif.centralauth.configurations;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigPrivate;
import pt.bratevex.utils.config.annotations.ConfigSectionID;

/**
 * Configurations for the integration with the CAS remote authentication provider.
 * 
 */
@ConfigID("dif2")
@ConfigSectionID("RemoteAuthentication/CAS")
@ConfigPrivate
public class CASConfigurations {

	/**
	 * Shared copy; stays null until a read succeeds.
	 */
	private static CASConfigurations	instance;

	@ConfigIgnore
	public static CASConfigurations getInstance() {
		if (instance == null) {
			try {
				instance = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class).readConfiguration(CASConfigurations.class);
			} catch (Exception e) {
				// Any read failure is swallowed and null is returned, so callers must check for
				// null; the next call tries the read again.
				instance = null;
			} 
		}
		
		return instance;
	}

	private Boolean	allowChangePassword;
	
	private Boolean	allowRecoverPassword;
	
	private Boolean	allowRegistration;
	
	@ConfigDefault("false")
	public Boolean getAllowChangePassword() {
		return allowChangePassword;
	}

	public void setAllowChangePassword(Boolean allowChangePassword) {
		this.allowChangePassword = allowChangePassword;
	}

	@ConfigDefault("false")
	public Boolean getAllowRecoverPassword() {
		return allowRecoverPassword;
	}

	public void setAllowRecoverPassword(Boolean allowRecoverPassword) {
		this.allowRecoverPassword = allowRecoverPassword;
	}

	@ConfigDefault("false")
	public Boolean getAllowRegistration() {
		return allowRegistration;
	}

	public void setAllowRegistration(Boolean allowRegistration) {
		this.allowRegistration = allowRegistration;
	}
	
}
