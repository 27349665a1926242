/*
 * Holds the same three account switches as the CAS settings, but for local authentication, in the
 * LocalAuthentication section of dif2. Here every getter defaults to true instead of false.
 * getInstance loads one shared copy on first use through the configuration service from the IoC
 * registry.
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
 * Configurations for the local authentication.
 * 
 */
@ConfigID("dif2")
@ConfigSectionID("LocalAuthentication")
@ConfigPrivate
public class LocalAuthenticationConfigurations {

	/**
	 * Lazily filled shared copy; null before the first successful read or after a failed one.
	 */
	private static LocalAuthenticationConfigurations	instance;

	@ConfigIgnore
	public static LocalAuthenticationConfigurations getInstance() {
		if (instance == null) {
			try {
				instance = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class).readConfiguration(LocalAuthenticationConfigurations.class);
			} catch (Exception e) {
				// The exception is dropped without logging, so a failed read only shows up as a
				// null return; the read is retried on the next call.
				instance = null;
			} 
		}
		
		return instance;
	}

	private Boolean	allowChangePassword;
	
	private Boolean	allowRecoverPassword;
	
	private Boolean	allowRegistration;
	
	@ConfigDefault("true")
	public Boolean getAllowChangePassword() {
		return allowChangePassword;
	}

	public void setAllowChangePassword(Boolean allowChangePassword) {
		this.allowChangePassword = allowChangePassword;
	}

	@ConfigDefault("true")
	public Boolean getAllowRecoverPassword() {
		return allowRecoverPassword;
	}

	public void setAllowRecoverPassword(Boolean allowRecoverPassword) {
		this.allowRecoverPassword = allowRecoverPassword;
	}

	@ConfigDefault("true")
	public Boolean getAllowRegistration() {
		return allowRegistration;
	}

	public void setAllowRegistration(Boolean allowRegistration) {
		this.allowRegistration = allowRegistration;
	}
	
}
