/*
 * Backs the central-authentication admin form. On execute it copies the current RemoteAuth, SAML
 * and CAS configuration singletons into form-bound fields. The submit handler copies the bound
 * fields back onto those singletons and persists each one through the injected IConfigurations.
 * The two SAML attribute-mapping grids are served over AJAX from ListDataSets cached in the
 * session, which are built from SAMLConfigurations on first use. Submit reads whatever rows those
 * datasets hold into maps and then clears both session entries. Another AJAX call lists the
 * identity manager's managed attributes, and getCentralAuthImplementations builds the
 * implementation choices from the registered authentication features.
 */
package pt.bratevex.dif.presentation.entities;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.RemoteAuthConfigurations;
import pt.bratevex.dif.centralauth.configurations.CASConfigurations;
import pt.bratevex.dif.centralauth.configurations.SAMLConfigurations;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.InjectParameterErrors;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.parameter.Rule;
import pt.bratevex.dif.dem.annotations.parameter.Rules;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.presentation.OnSubmit;
import pt.bratevex.dif.dem.annotations.stage.Callback;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.dem.managers.IRegistrationManager;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrors;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.features.DIFFeatures;
import pt.bratevex.dif.features.Feature;
import pt.bratevex.dif.features.IDIFFeature;
import pt.bratevex.dif.features.IDIFFeatureBaseAuthentication;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.IDGeneratorSequencial;
import pt.bratevex.dif.model.dataset.ListDataSet;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.presentation.views.jsp.interfaces.IJSONResponseComboBox;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.IJSONResponseGrid;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseComboBox;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetGrid;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.Option;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.config.IConfigurations;

@StageDefinition(
	name="Central Authentication Configuration",
	service="centralauthenticationconfigurationservice"
)
@View(target="internal/centralauthentication/centralAuthenticationConfiguration.jsp")
@Callback()
public class CentralAuthenticationConfiguration {
	
	/**
	 * Session attribute name under which the editable SAML attribute-mapping dataset survives
	 * between AJAX grid calls and the form submit; submit resets it to null.
	 */
	private static final String 				ATTRIBUTES_SAML_SESSION_KEY 					= "attributesSAML";
	/**
	 * Same role for the mandatory-attribute mappings dataset, kept under a separate key so the two
	 * grids never share rows.
	 */
	private static final String 				MANDATORY_ATTRIBUTES_SAML_SESSION_KEY 			= "mandatoryAttributesSAML";
	
	@Parameter(linkToForm="centralAuthenticationForm")
	protected Boolean                     		allowChangePasswordCAS;
	@Parameter(linkToForm="centralAuthenticationForm")
	protected Boolean                     		allowChangePasswordSMAL;
	@Parameter(linkToForm="centralAuthenticationForm")
	protected Boolean                     		allowRecoverPasswordCAS;
	@Parameter(linkToForm="centralAuthenticationForm")
	protected Boolean                     		allowRecoverPasswordSMAL;
	@Parameter(linkToForm="centralAuthenticationForm")
	protected Boolean                     		allowRegistrationCAS;
	@Parameter(linkToForm="centralAuthenticationForm")
	protected Boolean                     		allowRegistrationSMAL;
	@Parameter(constraints="required",linkToForm="centralAuthenticationForm")
	protected String                        	ambiguousUserMessage;
	@Parameter(linkToForm="centralAuthenticationForm")
	protected String                        	bulkParameterSeparatorSMAL;
	@Parameter(linkToForm="centralAuthenticationForm")
	protected String                        	bulkParameterSMAL;
	/**
	 * The dependent rules link other form fields to the chosen implementation: the SAML-side
	 * fields go with simpleSAMLphp, Shibboleth or AutenticacaoGov, and the three CAS flags go with
	 * CAS. The value is read from RemoteAuthConfigurations in execute and is the first thing
	 * written back on submit.
	 */
	@Parameter(linkToForm="centralAuthenticationForm")
	@Rules({
		@Rule(ruleId="dependent",parameters="notBeforeSkew,hasCertificateSAML,nameAttributeSMAL,emailAttributeSMAL,clientNameSMAL,metadataSAML,bulkParameterSMAL,bulkParameterSeparatorSMAL,allowChangePasswordSMAL,allowRecoverPasswordSMAL,allowRegistrationSMAL",value="simpleSAMLphp,Shibboleth,AutenticacaoGov"),
		@Rule(ruleId="dependent",parameters="allowChangePasswordCAS,allowRecoverPasswordCAS,allowRegistrationCAS",value="CAS")
	})
	protected String                        	centralAuthImplementation;
	@Parameter(linkToForm="centralAuthenticationForm",constraints="required")
	protected String                        	clientNameSMAL;
	@Inject
	protected IConfigurations               	configs;
	@Context
	protected IDIFContext                   	context;
	@Parameter(linkToForm="centralAuthenticationForm")
	protected String                        	emailAttributeSMAL;
	/**
	 * Not stored in configuration: execute derives it from the four key-store values, and the
	 * dependent rule ties those four fields, each marked required, to this flag being true.
	 */
	@Parameter(linkToForm="centralAuthenticationForm")
	@Rule(ruleId="dependent",parameters="keyStorePrivateKeyPathSMAL,keyStorePrivateKeyPasswordSMAL,privateKeyPasswordSMAL,privateKeyAliasSMAL",value="true")
	protected Boolean                           hasCertificateSAML;
	@Parameter(linkToForm="centralAuthenticationForm")
	protected String                        	idAttributeSMAL;
	@Parameter(linkToForm="centralAuthenticationForm",constraints="required")
	protected String                        	invalidMissingMandatoryFieldValuesMessage;
	@Parameter(linkToForm="centralAuthenticationForm",constraints="required")
	protected String                        	keyStorePrivateKeyPasswordSMAL;
	@Parameter(linkToForm="centralAuthenticationForm",constraints="required")
	protected String                        	keyStorePrivateKeyPathSMAL;
	@Parameter(linkToForm="centralAuthenticationForm",constraints="required")
	protected String                        	metadataSAML;
	@Parameter(linkToForm="centralAuthenticationForm")
	protected String                        	nameAttributeSMAL;
	/**
	 * Defaults to 10000 and must match ^[0-9]*$, so only digits are accepted: 500 passes, while -5
	 * or 1.5 fail. The pattern also matches an empty string.
	 */
	@Parameter(linkToForm="centralAuthenticationForm",defaultValue="10000",constraints="regex=^[0-9]*$")
	protected Long                  	     	notBeforeSkew;
	@InjectParameterErrors
	protected ParameterErrors               	parameterErrors;
	@Parameter(linkToForm="centralAuthenticationForm",constraints="required")
	protected String                        	privateKeyAliasSMAL;
	@Parameter(linkToForm="centralAuthenticationForm",constraints="required")
	protected String                        	privateKeyPasswordSMAL;
	@Parameter(linkToForm="centralAuthenticationForm")
	protected Boolean							searchForEmailAsUsername;
	@Parameter(linkToForm="centralAuthenticationForm")
	protected Boolean							searchForEmailFieldEmailLDAP;
	/**
	 * Stage messages looked up by key: none labels the local implementation option, and
	 * documentBuilderFactoryError backs the Shibboleth error added on submit.
	 */
	@InjectMessages
	protected Map<String, String>           	stageMessages;
	/**
	 * Cache for getUserAttributes, filled on its first call and reused by later calls on the same
	 * stage instance; it maps each managed attribute name to itself. Unlike the grid datasets, it
	 * is not kept in the session.
	 */
	Map<String, String>           				userManagedAttributes							= null;
	@Parameter
	protected String                        	submitAction;
	@Parameter(linkToForm="centralAuthenticationForm")
	protected Boolean							usePrefixForUsername;
	
	/**
	 * Prefills every form field from the configuration singletons so the view opens with the
	 * stored settings; the attribute-mapping grids are not touched here and load separately over
	 * AJAX.
	 */
	@Execute()
	public void execute() throws DataSetException {
		
		centralAuthImplementation = RemoteAuthConfigurations.getInstance().getCentralAuthentication();
		allowChangePasswordSMAL = SAMLConfigurations.getInstance().getAllowChangePassword();
		allowRecoverPasswordSMAL = SAMLConfigurations.getInstance().getAllowRecoverPassword();
		allowRegistrationSMAL = SAMLConfigurations.getInstance().getAllowRegistration();
		allowChangePasswordCAS = CASConfigurations.getInstance().getAllowChangePassword();
		allowRecoverPasswordCAS = CASConfigurations.getInstance().getAllowRecoverPassword();
		allowRegistrationCAS = CASConfigurations.getInstance().getAllowRegistration();
		usePrefixForUsername = SAMLConfigurations.getInstance().getUsePrefixForUsername();
		clientNameSMAL = SAMLConfigurations.getInstance().getName();
		metadataSAML = SAMLConfigurations.getInstance().getMetadata();
		bulkParameterSMAL = SAMLConfigurations.getInstance().getBulkParameter();
		bulkParameterSeparatorSMAL = SAMLConfigurations.getInstance().getBulkParameterSeparator();
		idAttributeSMAL = SAMLConfigurations.getInstance().getIdAttribute();
		nameAttributeSMAL = SAMLConfigurations.getInstance().getNameAttribute();
		emailAttributeSMAL = SAMLConfigurations.getInstance().getEmailAttribute();
		invalidMissingMandatoryFieldValuesMessage = SAMLConfigurations.getInstance().getInvalidMissingMandatoryFieldValuesMessage();
		ambiguousUserMessage = SAMLConfigurations.getInstance().getAmbiguousUserMessage();
		keyStorePrivateKeyPathSMAL = SAMLConfigurations.getInstance().getKeyStorePrivateKeyPathSMAL();
		keyStorePrivateKeyPasswordSMAL = SAMLConfigurations.getInstance().getKeyStorePrivateKeyPasswordSMAL();
		privateKeyPasswordSMAL = SAMLConfigurations.getInstance().getPrivateKeyPasswordSMAL();
		privateKeyAliasSMAL = SAMLConfigurations.getInstance().getPrivateKeyAliasSMAL();
		// True only when all four key-store settings are non-blank; for example, a stored path and
		// passwords with a blank alias give false.
		hasCertificateSAML = StringUtils.isNotBlank(keyStorePrivateKeyPathSMAL) && StringUtils.isNotBlank(keyStorePrivateKeyPasswordSMAL) &&
				StringUtils.isNotBlank(privateKeyPasswordSMAL) && StringUtils.isNotBlank(privateKeyAliasSMAL);
		notBeforeSkew = SAMLConfigurations.getInstance().getNotBeforeSkew();
		searchForEmailAsUsername = SAMLConfigurations.getInstance().getSearchForEmailAsUsername();
		searchForEmailFieldEmailLDAP = SAMLConfigurations.getInstance().getSearchForEmailFieldEmailLDAP();
	}	
	
	/**
	 * Serves the attribute-mapping grid from the session dataset, with id, key and value as its
	 * fields and REST actions enabled over those same three fields.
	 */
	@OnAJAX("attributesMappingsSAML")
	public IJSONResponseGrid getAttributesMappingsSAML() throws DataSetException, ConfigurationException {
		
		JSONResponseDataSetGrid<GenericBeanAttributes> response = new JSONResponseDataSetGrid<GenericBeanAttributes>(getListDatasetAttributesSAML());
		response.setFields("id,key,value");
		response.setHandleRESTActions(true, true, true, true, "id,key,value");
		return response;
	}
	
	/**
	 * Builds the implementation options from every BASE_AUTHENTICATION feature. A feature
	 * qualifies if it is local, or if a service named with the feature name plus SERVICE_SUFFIX is
	 * registered. Local features are inserted at the front, labelled with the stage message for
	 * none, so with several local features the last one seen ends up first.
	 */
	public List<Option<String>> getCentralAuthImplementations(){
		IRegistrationManager registrationManager = DIFIoCRegistry.getRegistry().getImplementation(IRegistrationManager.class);
		List<Option<String>> result = new ArrayList<Option<String>>();
		
		for(IDIFFeature impl : DIFFeatures.getImplementations(Feature.BASE_AUTHENTICATION)){			
			// For a feature named CAS the lookup id is CASCentralAuthenticationService, the id
			// declared on the matching service entity.
			boolean isRegistered = registrationManager.isServiceRegistered(impl.getName() + AbstractCentralAuthentication.SERVICE_SUFFIX);
			
			if(isRegistered || ((IDIFFeatureBaseAuthentication)impl).isLocal()){
				if(((IDIFFeatureBaseAuthentication)impl).isLocal()){
					result.add(0,new Option<String>(impl.getName(),this.stageMessages.get("none")));
				} else if(((IDIFFeatureBaseAuthentication)impl).isExclusiveAuthentication()){
					// A registered non-local feature is offered, labelled with its own name, only
					// when it is an exclusive authentication; otherwise it is skipped.
					result.add(new Option<String>(impl.getName(),impl.getName()));
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the attribute-mapping dataset held in the session, building it from
	 * SAMLConfigurations on the first call. An empty mapping still yields a non-null empty
	 * dataset, which stays cached, so the configuration is reread only after submit clears the
	 * session entry.
	 */
	private ListDataSet<GenericBeanAttributes> getListDatasetAttributesSAML() throws DataSetException, ConfigurationException{

		ListDataSet<GenericBeanAttributes> attributesDataset = (ListDataSet<GenericBeanAttributes>)this.context.getSession().getAttribute(ATTRIBUTES_SAML_SESSION_KEY);

		if(attributesDataset == null){
			attributesDataset = new ListDataSet<GenericBeanAttributes>(GenericBeanAttributes.class,"id");

			List<GenericBeanAttributes> data = new ArrayList<GenericBeanAttributes>();
			for(Map.Entry<String, String> entry : SAMLConfigurations.getInstance().getAttributesMapping().entrySet()){					
				GenericBeanAttributes bean = new GenericBeanAttributes();
				// Ids follow the map's iteration order as 0, 1, 2 and so on, so three mappings get
				// the ids 0, 1 and 2.
				bean.setAttribute("id",data.size());
				bean.setAttribute("key",entry.getKey());
				bean.setAttribute("value",entry.getValue());
				data.add(bean);
			}

			attributesDataset.setData(data);
			// The id generator is constructed with the row count, which is 3 in that example and
			// sits right after the last assigned id.
			attributesDataset.setIdGenerator(new IDGeneratorSequencial(new Long(data.size())));
			this.context.getSession().addAttribute(ATTRIBUTES_SAML_SESSION_KEY, attributesDataset);
		}

		return attributesDataset;
	}
	
	/**
	 * Same lazy session build as getListDatasetAttributesSAML, but reading the mandatory-attribute
	 * mappings and using its own session key.
	 */
	private ListDataSet<GenericBeanAttributes> getListDatasetMandatoryAttributesSAML() throws DataSetException, ConfigurationException{

		ListDataSet<GenericBeanAttributes> mandatoryAttributesDataset = (ListDataSet<GenericBeanAttributes>)this.context.getSession().getAttribute(MANDATORY_ATTRIBUTES_SAML_SESSION_KEY);

		if(mandatoryAttributesDataset == null){
			mandatoryAttributesDataset = new ListDataSet<GenericBeanAttributes>(GenericBeanAttributes.class,"id");

			List<GenericBeanAttributes> data = new ArrayList<GenericBeanAttributes>();
			for(Map.Entry<String, String> entry : SAMLConfigurations.getInstance().getMandatoryAttributesMappings().entrySet()){					
				GenericBeanAttributes bean = new GenericBeanAttributes();
				bean.setAttribute("id",data.size());
				bean.setAttribute("key",entry.getKey());
				bean.setAttribute("value",entry.getValue());
				data.add(bean);
			}

			mandatoryAttributesDataset.setData(data);
			mandatoryAttributesDataset.setIdGenerator(new IDGeneratorSequencial(new Long(data.size())));
			this.context.getSession().addAttribute(MANDATORY_ATTRIBUTES_SAML_SESSION_KEY, mandatoryAttributesDataset);
		}

		return mandatoryAttributesDataset;
	}
	
	/**
	 * Grid endpoint for the mandatory mappings, set up the same way as the attribute-mappings
	 * grid.
	 */
	@OnAJAX("mandatoryAttributesMappingsSAML")
	public IJSONResponseGrid getMandatoryAttributesMappingsSAML() throws DataSetException, ConfigurationException {
		JSONResponseDataSetGrid<GenericBeanAttributes> response = new JSONResponseDataSetGrid<GenericBeanAttributes>(getListDatasetMandatoryAttributesSAML());
		response.setFields("id,key,value");
		response.setHandleRESTActions(true, true, true, true, "id,key,value");
		return response;
	}	
	
	/**
	 * Returns the identity manager's managed attributes as combo records whose key and label are
	 * both the attribute name.
	 */
	@OnAJAX("userAttributes")
	public IJSONResponseComboBox getUserAttributes() throws IdentityManagerException {
		
		JSONResponseComboBox response = new JSONResponseComboBox();
		
		// The field is set to an empty map before getManagedAttributes is called. If that call
		// throws, later calls on this instance therefore return no records and do not query again.
		if(userManagedAttributes == null){
		
			IIdentityManager identityManager = DIFIoCRegistry.getRegistry().getImplementation(IIdentityManager.class);
			userManagedAttributes = new HashMap<String, String>();
			
			for(String attrib : identityManager.getManagedAttributes()){
				userManagedAttributes.put(attrib, attrib);
			}
		}
		
		response.setRecords(userManagedAttributes);
		
		return response;
	}
	
	/**
	 * Persists the form in a fixed order: the chosen implementation to RemoteAuthConfigurations,
	 * then the SAML settings, then the CAS flags, each written through configs once its singleton
	 * is updated. An exception from any write ends the method and leaves the earlier writes in
	 * place. The metadata is taken from the request's raw parameter value instead of the bound
	 * field.
	 */
	@OnSubmit("centralAuthenticationForm")
	public void submitCentralAuthenticationForm() throws Exception {

		RemoteAuthConfigurations remoteAuthConfigurations = RemoteAuthConfigurations.getInstance();
		remoteAuthConfigurations.setCentralAuthentication(centralAuthImplementation);
		this.configs.writeConfiguration(remoteAuthConfigurations);
		
		SAMLConfigurations samlConfigurations = SAMLConfigurations.getInstance();
		samlConfigurations.setName(clientNameSMAL);
		samlConfigurations.setBulkParameter(bulkParameterSMAL);
		samlConfigurations.setBulkParameterSeparator(bulkParameterSeparatorSMAL);
		samlConfigurations.setIdAttribute(idAttributeSMAL);
		samlConfigurations.setNameAttribute(nameAttributeSMAL);
		samlConfigurations.setEmailAttribute(emailAttributeSMAL);
		samlConfigurations.setAllowChangePassword(allowChangePasswordSMAL);
		samlConfigurations.setAllowRecoverPassword(allowRecoverPasswordSMAL);
		samlConfigurations.setAllowRegistration(allowRegistrationSMAL);
		samlConfigurations.setAmbiguousUserMessage(ambiguousUserMessage);
		samlConfigurations.setUsePrefixForUsername(usePrefixForUsername);
		samlConfigurations.setInvalidMissingMandatoryFieldValuesMessage(invalidMissingMandatoryFieldValuesMessage);
		samlConfigurations.setKeyStorePrivateKeyPathSMAL(keyStorePrivateKeyPathSMAL);
		samlConfigurations.setKeyStorePrivateKeyPasswordSMAL(keyStorePrivateKeyPasswordSMAL);
		samlConfigurations.setPrivateKeyPasswordSMAL(privateKeyPasswordSMAL);
		samlConfigurations.setPrivateKeyAliasSMAL(privateKeyAliasSMAL);
		samlConfigurations.setUsePrefixForUsername(usePrefixForUsername);
		samlConfigurations.setNotBeforeSkew(notBeforeSkew);
		samlConfigurations.setSearchForEmailAsUsername(searchForEmailAsUsername);
		samlConfigurations.setSearchForEmailFieldEmailLDAP(searchForEmailFieldEmailLDAP);
		
		//get the raw metadata
		metadataSAML = this.context.getRequest().getParameterRawValue("metadataSAML");
		samlConfigurations.setMetadata(metadataSAML);
		this.configs.writeConfiguration(samlConfigurations);
		
		CASConfigurations casConfigurations = CASConfigurations.getInstance();
		casConfigurations.setAllowChangePassword(allowChangePasswordCAS);
		casConfigurations.setAllowRecoverPassword(allowRecoverPasswordCAS);
		casConfigurations.setAllowRegistration(allowRegistrationCAS);
		this.configs.writeConfiguration(casConfigurations);
		
		// Rebuilds the mapping from whatever rows the session dataset now holds. If the grid was
		// never loaded, getListDatasetAttributesSAML rebuilds it from the current configuration,
		// so the same mapping is set back.
		ListDataSet<GenericBeanAttributes> attributesDataset = getListDatasetAttributesSAML();		
		Map<String, String> attributesSAML = new HashMap<String, String>();
		for(GenericBeanAttributes bean : attributesDataset.query().asList()){
			// Rows that share a key collapse into one entry, and the value from the row read last
			// wins.
			attributesSAML.put(bean.getAttributeAsString("key"), bean.getAttributeAsString("value"));
		}
		samlConfigurations.setAttributeMappings(attributesSAML);
		
		ListDataSet<GenericBeanAttributes> mandatoryAttributesDataset = getListDatasetMandatoryAttributesSAML();		
		Map<String, String> mandatoryAttributesSAML = new HashMap<String, String>();
		for(GenericBeanAttributes bean : mandatoryAttributesDataset.query().asList()){
			mandatoryAttributesSAML.put(bean.getAttributeAsString("key"), bean.getAttributeAsString("value"));
		}
		samlConfigurations.setMandatoryAttributesMappings(mandatoryAttributesSAML);
		
		// Dropping the session copies makes the next grid loads rebuild from the stored
		// configuration.
		this.context.getSession().addAttribute(ATTRIBUTES_SAML_SESSION_KEY, null);
		this.context.getSession().addAttribute(MANDATORY_ATTRIBUTES_SAML_SESSION_KEY, null);
		
		// Runs after everything has been saved, so it only adds an error message and does not undo
		// the change. For Shibboleth it fires whenever the DocumentBuilderFactory system property
		// is unset or names any other class, compared case-insensitively.
		if("Shibboleth".equalsIgnoreCase(centralAuthImplementation) 
			&& !"com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl".equalsIgnoreCase(System.getProperty("javax.xml.parsers.DocumentBuilderFactory"))){
			this.context.addResultMessage("error","Shibboleth", this.stageMessages.get("documentBuilderFactoryError"));
		}
	}
}
