/*
 * Holds the SAML remote-authentication settings in one shared instance loaded by the configuration
 * reader from the IoC registry. Two attribute-mapping tables are kept under their own nodes,
 * Mappings and MandatoryMappings, beneath dif2/RemoteAuthentication/SAML. The mapping getters load
 * their table on the first call and cache it. The matching setters replace the cached contents in
 * place, then rewrite the stored node by removing it before writing it again. Scalar settings live
 * in plain fields: some setters reset timestamp to the current time and others do not, and both
 * mapping setters reset it only after the write returns.
 */
package pt.bratevex.dif.centralauth.configurations;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigPrivate;
import pt.bratevex.utils.config.annotations.ConfigSectionID;

@ConfigID("dif2")
@ConfigSectionID("RemoteAuthentication/SAML")
@ConfigPrivate
public class SAMLConfigurations {

	/**
	 * Cached result of the first successful read; stays null while reads fail, so getInstance
	 * retries on each call.
	 */
	private static SAMLConfigurations instance;
	
	@ConfigIgnore
	public static SAMLConfigurations getInstance() {
        
		if(instance == null) {
			try {
				instance =
						DIFIoCRegistry
							.getRegistry()
							.getImplementation(IConfigurations.class).readConfiguration( SAMLConfigurations.class);

			} catch (Exception e) {
				instance = null;
			}
		}
		
		return instance;
	}	

	/*
	 * Configs
	 */
	private Boolean allowChangePassword;
	private Boolean allowRecoverPassword;
	private Boolean allowRegistration;
	/**
	 * Null until getAttributesMapping or setAttributeMappings first runs, then holds the cached
	 * Mappings table in a CaseInsensitiveHashMap, not the plain HashMap used for the mandatory
	 * table.
	 */
	private CaseInsensitiveHashMap<String> attributesMappings;
	private String bulkParameter;

	private String bulkParameterSeparator;
	private String emailAttribute;

	private String idAttribute;
	private String invalidMissingMandatoryFieldValuesMessage;
	/**
	 * Null until the mandatory mappings getter or setter first runs; a plain HashMap, so keys
	 * match only with their exact case.
	 */
	private Map<String, String> mandatoryAttributesMappings;

	private String metadata;
	private String name;
	private String nameAttribute;
	private Long notBeforeSkew;

	private Boolean searchForEmailAsUsername;

	private Boolean searchForEmailFieldEmailLDAP;

	/**
	 * Set at construction and reset by the setters for bulk parameter, separator, email attribute,
	 * metadata, name, name attribute, username prefix and both mapping tables; the other setters
	 * leave it unchanged.
	 */
	private Calendar timestamp = Calendar.getInstance();

	private Boolean usePrefixForUsername;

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

	@ConfigDefault("The user account is not properly configured in this system")
	public String getAmbiguousUserMessage() {
		return ambiguousUserMessage;
	}

	public void setAmbiguousUserMessage(String ambiguousUserMessage) {
		this.ambiguousUserMessage = ambiguousUserMessage;
	}

	/**
	 * Loads the Mappings node on the first call, copying each property into the map, and returns
	 * the cached map from then on, so later changes to the stored node are not seen here. The map
	 * returned is the cached object itself, so edits to it change this instance without being
	 * written back.
	 */
	@ConfigIgnore
	public Map<String, String> getAttributesMapping() throws ConfigurationException {

		if(attributesMappings == null) {

			IConfigurations configs = DIFIoCRegistry
					.getRegistry().getImplementation(IConfigurations.class);
			// Read before the map is cached, so a failed read is tried again on the next call.
			Properties properties = configs.readConfiguration(
					"dif2/RemoteAuthentication/SAML", "Mappings");
			attributesMappings = new CaseInsensitiveHashMap<String>();

			// Each key is turned into a String and looked up with getProperty, which returns null
			// for a value that is not a String.
			Iterator<Object> iteratorProps = properties.keySet().iterator();
			while (iteratorProps.hasNext()) {
				Object object = iteratorProps.next();
				attributesMappings.put(object.toString(),
						properties.getProperty(object.toString()));
			}
		}

		return attributesMappings;
	}

	public String getBulkParameter() {
		return bulkParameter;
	}

	public void setBulkParameter(String bulkParameter) {
		this.bulkParameter = bulkParameter;
		this.timestamp = Calendar.getInstance();
	}

	public String getBulkParameterSeparator() {
		return bulkParameterSeparator;
	}

	public void setBulkParameterSeparator(String bulkParameterSeparator) {
		this.bulkParameterSeparator = bulkParameterSeparator;
		this.timestamp = Calendar.getInstance();
	}

	public String getEmailAttribute() {
		return emailAttribute;
	}

	public void setEmailAttribute(String emailAttribute) {
		this.emailAttribute = emailAttribute;
		this.timestamp = Calendar.getInstance();
	}

	public String getIdAttribute() {
		return idAttribute;
	}

	public void setIdAttribute(String idAttribute) {
		
		this.idAttribute = idAttribute;
	}

	@ConfigDefault("User doesn't have all required information for authentication.")
	public String getInvalidMissingMandatoryFieldValuesMessage() {
		return invalidMissingMandatoryFieldValuesMessage;
	}

	public void setInvalidMissingMandatoryFieldValuesMessage(
			String invalidMissingMandatoryFieldValuesMessage) {
		this.invalidMissingMandatoryFieldValuesMessage = invalidMissingMandatoryFieldValuesMessage;
	}

	public String getKeyStorePrivateKeyPasswordSMAL() {
		return keyStorePrivateKeyPasswordSMAL;
	}

	public void setKeyStorePrivateKeyPasswordSMAL(
			String keyStorePrivateKeyPasswordSMAL) {
		this.keyStorePrivateKeyPasswordSMAL = keyStorePrivateKeyPasswordSMAL;
	}

	public String getKeyStorePrivateKeyPathSMAL() {
		return keyStorePrivateKeyPathSMAL;
	}

	public void setKeyStorePrivateKeyPathSMAL(String keyStorePrivateKeyPathSMAL) {
		this.keyStorePrivateKeyPathSMAL = keyStorePrivateKeyPathSMAL;
	}

	/**
	 * Same lazy load as getAttributesMapping but from the MandatoryMappings node into a
	 * case-sensitive HashMap; the field is assigned only after the read, so if the read throws it
	 * stays null and the next call reads again.
	 */
	@ConfigIgnore
	public Map<String, String> getMandatoryAttributesMappings() throws ConfigurationException {

		if(mandatoryAttributesMappings == null) {

			IConfigurations configs = DIFIoCRegistry
					.getRegistry().getImplementation(IConfigurations.class);
			Properties properties = configs.readConfiguration(
					"dif2/RemoteAuthentication/SAML", "MandatoryMappings");
			mandatoryAttributesMappings =  new HashMap<String, String>();

			Iterator<Object> iteratorProps = properties.keySet().iterator();
			while (iteratorProps.hasNext()) {
				Object object = iteratorProps.next();
				mandatoryAttributesMappings.put(object.toString(),
						properties.getProperty(object.toString()));
			}
		}

		return mandatoryAttributesMappings;
	}

	/**
	 * Replaces the cached table with the given entries and persists it. Example: a cached {a=0,
	 * b=2} and an argument {a=1} leave {a=1} in memory and in the write, because the old node is
	 * removed before the new one is written; a null argument leaves an empty table, which is then
	 * written.
	 */
	@ConfigIgnore
	public void setMandatoryAttributesMappings(
			Map<String, String> mandatoryAttributesMappings) throws ConfigurationException {

		if(this.mandatoryAttributesMappings == null) 
			this.mandatoryAttributesMappings = new HashMap<String, String>();

		// Cleared in place, so a map returned earlier by the getter sees the new contents. The
		// getter's own map, passed back, is kept as it is rather than emptied before the copy.
		if(this.mandatoryAttributesMappings != mandatoryAttributesMappings)
			this.mandatoryAttributesMappings.clear();

		if(mandatoryAttributesMappings != null)
			this.mandatoryAttributesMappings.putAll(mandatoryAttributesMappings);

		// Removing the node first means the write starts from nothing instead of adding to keys
		// left from the old table; if either call throws, the in-memory table has already changed
		// and timestamp is not reset.
		IConfigurations configs = DIFIoCRegistry
				.getRegistry().getImplementation(IConfigurations.class);
		configs.removeConfiguration("dif2/RemoteAuthentication/SAML", "MandatoryMappings");
		configs.writeConfigurationFromMap("dif2/RemoteAuthentication/SAML", "MandatoryMappings", this.mandatoryAttributesMappings);
		this.timestamp = Calendar.getInstance();
	}

	public String getMetadata() {
		return metadata;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
		this.timestamp = Calendar.getInstance();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		this.timestamp = Calendar.getInstance();
	}

	public String getNameAttribute() {
		return nameAttribute;
	}

	public void setNameAttribute(String nameAttribute) {
		this.nameAttribute = nameAttribute;
		this.timestamp = Calendar.getInstance();
	}
	
	@ConfigDefault("10000")
	public Long getNotBeforeSkew() {
		return notBeforeSkew;
	}

	public void setNotBeforeSkew(Long notBeforeSkew) {
		this.notBeforeSkew = notBeforeSkew;
	}

	public String getPrivateKeyAliasSMAL() {
		return privateKeyAliasSMAL;
	}

	public void setPrivateKeyAliasSMAL(String privateKeyAliasSMAL) {
		this.privateKeyAliasSMAL = privateKeyAliasSMAL;
	}

	public String getPrivateKeyPasswordSMAL() {
		return privateKeyPasswordSMAL;
	}

	public void setPrivateKeyPasswordSMAL(String privateKeyPasswordSMAL) {
		this.privateKeyPasswordSMAL = privateKeyPasswordSMAL;
	}

	@ConfigDefault("false")
	public Boolean getSearchForEmailAsUsername() {
		return searchForEmailAsUsername;
	}

	public void setSearchForEmailAsUsername(Boolean searchForEmailAsUsername) {
		this.searchForEmailAsUsername = searchForEmailAsUsername;
	}

	@ConfigDefault("false")
	public Boolean getSearchForEmailFieldEmailLDAP() {
		return searchForEmailFieldEmailLDAP;
	}

	public void setSearchForEmailFieldEmailLDAP(Boolean searchForEmailFieldEmailLDAP) {
		this.searchForEmailFieldEmailLDAP = searchForEmailFieldEmailLDAP;
	}

	@ConfigIgnore
	public Calendar getTimestamp() {
		return timestamp;
	}

	/**
	 * Declared final, so subclasses cannot override it; defaults to true, unlike the boolean flags
	 * above, which default to false.
	 */
	@ConfigDefault("true")
	public final Boolean getUsePrefixForUsername() {
		return usePrefixForUsername;
	}

	public void setUsePrefixForUsername(Boolean usePrefixForUsername) {

		this.usePrefixForUsername = usePrefixForUsername;
		this.timestamp = Calendar.getInstance();
	}

	/**
	 * These protected fields come after the methods but back the ambiguous-user message and the
	 * four SMAL key settings; their setters do not touch timestamp.
	 */
	protected String ambiguousUserMessage;

	protected String keyStorePrivateKeyPasswordSMAL;

	protected String keyStorePrivateKeyPathSMAL;

	protected String privateKeyAliasSMAL;

	protected String privateKeyPasswordSMAL;

	/**
	 * Mirrors setMandatoryAttributesMappings for the Mappings node but keeps the case-insensitive
	 * map type: the cached map is cleared and refilled, the stored node is removed and then
	 * rewritten from the cached map, and timestamp is reset last.
	 */
	@ConfigIgnore
	public void setAttributeMappings(Map<String, String> attributeMappings) throws ConfigurationException {

		if(attributesMappings == null)
			attributesMappings = new CaseInsensitiveHashMap<String>();

		// Cleared in place; the map returned by getAttributesMapping, passed back, is kept as it is.
		if(attributesMappings != attributeMappings)
			attributesMappings.clear();

		if(attributeMappings != null)
			attributesMappings.putAll(attributeMappings);

		IConfigurations configs = DIFIoCRegistry
				.getRegistry().getImplementation(IConfigurations.class);
		configs.removeConfiguration("dif2/RemoteAuthentication/SAML", "Mappings");
		configs.writeConfigurationFromMap("dif2/RemoteAuthentication/SAML", "Mappings", this.attributesMappings);
		this.timestamp = Calendar.getInstance();
	}
}
