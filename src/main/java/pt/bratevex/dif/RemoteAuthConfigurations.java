/*
 * Holds the remote-authentication mode from configuration in one shared instance, built lazily by
 * the configuration reader taken from the IoC registry; isCentralAuthenticationActive checks that
 * mode against the registration manager to tell whether a central authentication service is in
 * use.
 */
package pt.bratevex.dif;

import pt.bratevex.dif.dem.managers.IRegistrationManager;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigLOVValues;
import pt.bratevex.utils.config.annotations.ConfigPrivate;
import pt.bratevex.utils.config.annotations.ConfigSectionID;

@ConfigID("dif2")
@ConfigSectionID("RemoteAuthentication")
@ConfigPrivate
public class RemoteAuthConfigurations {

	private static RemoteAuthConfigurations instance;
	
	/**
	 * Reads the configuration on first call and caches it; if the read throws, null is returned
	 * and the next call tries again.
	 */
	@ConfigIgnore
	public static RemoteAuthConfigurations getInstance() {
        
		if(instance == null) {
			try {
				instance =
						DIFIoCRegistry
							.getRegistry()
							.getImplementation(IConfigurations.class).readConfiguration( RemoteAuthConfigurations.class);

			} catch (Exception e) {
				instance = null;
			}
		}
		
		return instance;
	}
	
	/*
	 * Configs
	 */
	private String centralAuthentication;
	
	public RemoteAuthConfigurations() {
        
        // EMPTY
    }

	@ConfigDefault("LOCAL")
	@ConfigLOVValues("LOCAL=LOCAL,CAS=CAS,simpleSAMLphp=simpleSAMLphp,Shibboleth=Shibboleth")
    public String getCentralAuthentication() {
        
        return centralAuthentication;
    }

    public void setCentralAuthentication(String centralAuthentication) {
        
        this.centralAuthentication = centralAuthentication;
    }
    
    /**
     * Reads the mode from the shared instance, not from this object. Example: "CAS" becomes a
     * lookup of casCentralAuthenticationService; "local" in any case returns false with no lookup.
     */
    @ConfigIgnore
    public boolean isCentralAuthenticationActive() {
    	
    	boolean result = false;
    	if(!"LOCAL".equalsIgnoreCase(getInstance().getCentralAuthentication())) {
    		IRegistrationManager registrationManager = DIFIoCRegistry.getRegistry().getImplementation(IRegistrationManager.class);
    		result = registrationManager.isServiceRegistered(getInstance().getCentralAuthentication().toLowerCase() + "CentralAuthenticationService");
    	}
    	return result;
    	
    }
}
