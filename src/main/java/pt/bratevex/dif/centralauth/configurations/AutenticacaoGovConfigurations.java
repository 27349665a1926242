/*
 * Carries the settings of the Autenticação.Gov integration, loaded into one shared instance by the
 * configuration reader taken from the IoC registry. State lives in plain fields with getter and
 * setter pairs, and annotations on the getters give the reader its defaults. Most setters also
 * reset timestamp to the current time, so it marks when the object was built or last changed
 * through them. The setters for the optional and required attribute lists leave it unchanged.
 */
package pt.bratevex.dif.centralauth.configurations;

import java.util.Calendar;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;
import pt.bratevex.utils.config.annotations.ConfigVirtualPathForNode;

@ConfigID("dif2")
@ConfigSectionID("RemoteAuthentication/AutenticacaoGov")
@ConfigVirtualPathForNode("dif2/Integrations/Authentication/RemoteAuthentication/AutenticacaoGov")
public class AutenticacaoGovConfigurations {

	/**
	 * Cached result of the first successful read; stays null while reads fail.
	 */
	private static AutenticacaoGovConfigurations instance;
	
	/**
	 * Builds the instance from configuration on the first call and reuses it after that; on any
	 * exception it returns null, so each later call retries the read until one succeeds.
	 */
	@ConfigIgnore
	public static AutenticacaoGovConfigurations getInstance() {
        
		if(instance == null) {
			try {
				instance =
						DIFIoCRegistry
							.getRegistry()
							.getImplementation(IConfigurations.class).readConfiguration( AutenticacaoGovConfigurations.class);

			} catch (Exception e) {
				instance = null;
			}
		}
		
		return instance;
	}
	
	/*
	 * Configs
	 */
    private Boolean active;
    private String description;
    private Boolean exclusiveAuthentication;
    private String homologationModeURL;
    private String keyStorePrivateKeyPassword;
    private String keyStorePrivateKeyPath;
    private String optionalAttributes;
    private String privateKeyAlias;
    private String privateKeyPassword;
    private Boolean productionMode;
    private String productionModeURL;
    private String relyingPartyIdentifier;
    private String requiredAttributes;
    /**
     * Set at construction and overwritten with the current time by every setter except those for
     * the optional and required attributes.
     */
    private Calendar timestamp = Calendar.getInstance();
 
    public AutenticacaoGovConfigurations() {}

	@ConfigDefault("false")
    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
        this.timestamp = Calendar.getInstance();
    }

    @ConfigDefault("Autenticação.Gov")
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        this.timestamp = Calendar.getInstance();
    }

	/**
	 * Carries both a default and ConfigIgnore; it is the only setting getter in this class marked
	 * ConfigIgnore.
	 */
	@ConfigDefault("false")
	@ConfigIgnore
    public Boolean getExclusiveAuthentication() {
        return exclusiveAuthentication;
    }

    public void setExclusiveAuthentication(Boolean exclusiveAuthentication) {
        this.exclusiveAuthentication = exclusiveAuthentication;
        this.timestamp = Calendar.getInstance();
    }

	@ConfigDefault("https://preprod.autenticacao.gov.pt/fa/Default.aspx")
    public String getHomologationModeURL() {
        return homologationModeURL;
    }

    public void setHomologationModeURL(String homologationModeURL) {
        this.homologationModeURL = homologationModeURL;
        this.timestamp = Calendar.getInstance();
    }

    public String getKeyStorePrivateKeyPassword() {
        return keyStorePrivateKeyPassword;
    }

    public void setKeyStorePrivateKeyPassword(String keyStorePrivateKeyPassword) {
        this.keyStorePrivateKeyPassword = keyStorePrivateKeyPassword;
        this.timestamp = Calendar.getInstance();
    }

    public String getKeyStorePrivateKeyPath() {
        return keyStorePrivateKeyPath;
    }

    public void setKeyStorePrivateKeyPath(String keyStorePrivateKeyPath) {
        this.keyStorePrivateKeyPath = keyStorePrivateKeyPath;
        this.timestamp = Calendar.getInstance();
    }

	/**
	 * A single comma-separated string of attribute identifiers, kept as given; nothing here splits
	 * or checks it.
	 */
	@ConfigDefault("http://interop.gov.pt/MDC/Cidadao/DataValidade,http://interop.gov.pt/MDC/Cidadao/DataNascimento,http://interop.gov.pt/MDC/Cidadao/NomeProprioPai,http://interop.gov.pt/MDC/Cidadao/NomeApelidoPai,http://interop.gov.pt/MDC/Cidadao/NomeProprioMae,http://interop.gov.pt/MDC/Cidadao/NomeApelidoMae")
    public String getOptionalAttributes() {
        return optionalAttributes;
    }

    /**
     * Unlike most setters here, this one leaves timestamp as it was, so changing only the optional
     * list does not move getTimestamp.
     */
    public void setOptionalAttributes(String optionalAttributes) {
        this.optionalAttributes = optionalAttributes;
    }

    public String getPrivateKeyAlias() {
        return privateKeyAlias;
    }

    public void setPrivateKeyAlias(String privateKeyAlias) {
        this.privateKeyAlias = privateKeyAlias;
        this.timestamp = Calendar.getInstance();
    }

    public String getPrivateKeyPassword() {
        return privateKeyPassword;
    }

    public void setPrivateKeyPassword(String privateKeyPassword) {
        this.privateKeyPassword = privateKeyPassword;
        this.timestamp = Calendar.getInstance();
    }

	/**
	 * Defaults to false, next to separate homologation and production URL settings; this class
	 * only stores the flag and never picks a URL from it.
	 */
	@ConfigDefault("false")
	public Boolean getProductionMode() {
		return productionMode;
	}

	public void setProductionMode(Boolean productionMode) {
		this.productionMode = productionMode;
        this.timestamp = Calendar.getInstance();
	}

	@ConfigDefault("https://autenticacao.gov.pt/fa/Default.aspx")
    public String getProductionModeURL() {
        return productionModeURL;
    }

    public void setProductionModeURL(String productionModeURL) {
        this.productionModeURL = productionModeURL;
        this.timestamp = Calendar.getInstance();
    }

    public String getRelyingPartyIdentifier() {
        return relyingPartyIdentifier;
    }

    public void setRelyingPartyIdentifier(String relyingPartyIdentifier) {
        this.relyingPartyIdentifier = relyingPartyIdentifier;
        this.timestamp = Calendar.getInstance();
    }

	/**
	 * Same comma-separated form as the optional list; the two lists are independent strings with
	 * no check for overlap.
	 */
	@ConfigDefault("http://interop.gov.pt/MDC/Cidadao/NomeCompleto,http://interop.gov.pt/MDC/Cidadao/NIF")
    public String getRequiredAttributes() {
        return requiredAttributes;
    }

    /**
     * Also leaves timestamp unchanged, as setOptionalAttributes does.
     */
    public void setRequiredAttributes(String requiredAttributes) {
        this.requiredAttributes = requiredAttributes;
    }

	/**
	 * Returns the Calendar held by this object, not a copy, so changing it alters the recorded
	 * time.
	 */
	@ConfigIgnore
    public Calendar getTimestamp() {
		return timestamp;
	}
    
}
