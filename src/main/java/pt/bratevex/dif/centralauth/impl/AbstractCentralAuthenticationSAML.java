/*
 * SAML single sign-on on top of a SAML client library. getRedirectLogin sends the browser to the
 * identity provider with an encoded authentication request, and the provider returns a
 * SAMLResponse parameter to the assertion consumer page. getUserData decodes and validates that
 * response, applies mandatory-attribute and business checks, stores the user id and session index
 * in the session, and creates an identity manager user on first login. getRedirectLogout later
 * reads those two session values to build the logout request. All methods share one static
 * SamlClient, rebuilt whenever the SAML configuration timestamp moves past the one it was built
 * from.
 */
package pt.bratevex.dif.centralauth.impl;

import com.coveo.saml.SamlClient;
import com.coveo.saml.SamlException;
import com.coveo.saml.SamlResponse;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.RandomStringUtils;
import org.opensaml.saml2.common.Extensions;
import org.opensaml.xml.util.Base64;

import pt.bratevex.dif.centralauth.configurations.SAMLConfigurations;
import pt.bratevex.dif.centralauth.interfaces.ICentralAuthentication;
import pt.bratevex.dif.centralauth.interfaces.ICentralAuthenticationBusinessUserValidation;
import pt.bratevex.dif.centralauth.interfaces.ICentralAuthenticationUserManagement;
import pt.bratevex.dif.centralauth.objects.CentralUserData;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.objects.DIFRedirect;
import pt.bratevex.dif.controller.objects.RedirectAction;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.objects.DIFUserImpl;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.exception.InternalFrameworkException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.utils.http.HttpUtils;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.utils.logging.IErrorLogManager;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

public abstract class AbstractCentralAuthenticationSAML extends AbstractAuthentication implements ICentralAuthentication {

	/**
	 * Parameter names for the relay state, the outgoing request and the returned response in the
	 * SAML HTTP bindings.
	 */
	private static final String			RELAY_PARAMETER									= "RelayState";
	private static final String			REQUEST_PARAMETER								= "SAMLRequest";
	private static final String			RESPONSE_PARAMETER								= "SAMLResponse";
	/**
	 * Session key prefix; the assertion ID is appended to mark an assertion rejected by mandatory
	 * or business validation, so a repeat of it returns null without adding the message again.
	 */
	private static final String			SESSION_VERIFIED_MANDATORY_AND_BUSINESS_ASSERTION	= "mandatoryAndBusinessAssertion";
	/**
	 * Built by getSamlClient and shared by every instance; timestampSAMLConfs records the
	 * configuration timestamp it was built from.
	 */
	private static SamlClient			clientSAML										= null;
	private static Calendar				timestampSAMLConfs								= null;

	private IErrorLogManager			errorLog										= DIFIoCRegistry
																								.getRegistry()
																								.getImplementation(
																										IErrorLogManager.class);
	/**
	 * Session keys written by getUserData after a successful login and read by getRedirectLogout
	 * to build the logout request.
	 */
	private String SESSION_INDEX_ID = "SAMLSessionIndexId";
	private String USER_ID = "SAMLUserId";

	@Override
	public void cleanUp(IDIFContext context) {
		// Overwrites the response parameter with null, removing the processed SAML response from
		// the request.
		context.getRequest().addParameter(RESPONSE_PARAMETER, null);
	}

	protected Map<String, String> getAttributeMappings() throws ConfigurationException {
		return SAMLConfigurations.getInstance().getAttributesMapping();
	}

	@Override
	public Boolean getChangePasswordAvailable() {
		return SAMLConfigurations.getInstance().getAllowChangePassword();
	}

	/**
	 * Subclass hook whose result is passed to getSamlLoginRequest; the base supplies null.
	 */
	protected Extensions getLoginExtensions() {
		return null;
	}

	protected Extensions getLogoutExtensions() {
		return null;
	}

	/**
	 * Passed to SamlClient.fromMetadata, so an override only takes effect when the cached client
	 * is next rebuilt.
	 */
	protected String getNameIDPolicy() {
		return null;
	}

	@Override
	public Boolean getRecoverPasswordAvailable() {
		return SAMLConfigurations.getInstance().getAllowRecoverPassword();
	}

	@Override
	public DIFRedirect getRedirectLogin(IDIFContext context) {

		// Stays null when any step fails; the exception is logged, so callers must handle a null
		// redirect.
		DIFRedirect difRedirect = null;

		try {

			SamlClient samlClient = getSamlClient(context);

			String idpUrl = samlClient.getIdentityProviderLoginUrl();
			String encodedRequest = samlClient.getSamlLoginRequest(getLoginExtensions());

			RedirectAction redirectAction = RedirectAction.POST;
			// With the POST binding the encoded request is sent unchanged as a form field;
			// otherwise it travels in the query string and must be URL-encoded.
			if (!samlClient.isLoginMethodPost()) {
				redirectAction = RedirectAction.GET;
				encodedRequest = URLEncoder.encode(encodedRequest, "UTF-8");
			}

			difRedirect = new DIFRedirect(redirectAction, idpUrl);
			difRedirect.addParameter(REQUEST_PARAMETER, encodedRequest);

			// A fresh random UUID, Base64-encoded, per login; nothing in this class reads it back.
			String realyState = UUID.randomUUID().toString();
			difRedirect.addParameter(RELAY_PARAMETER, Base64.encodeBytes(realyState.getBytes()));

		} catch (Exception e) {
			e.printStackTrace();
			errorLog.logError("Central Authentication SAML","Get Redirect Login", e);
		}

		return difRedirect;

	}

	@Override
	public DIFRedirect getRedirectLogout(IDIFContext context) {

		DIFRedirect difRedirect = null;

		try {

			// Both values come from getUserData; without a prior login through it they are null
			// and are passed on as such.
			String user = (String) context.getSession().getAttribute(USER_ID);
			String sessionIndexId = (String) context.getSession().getAttribute(SESSION_INDEX_ID);


			String encodedRequest = getSamlClient(context).getSamlLogoutRequest(user, sessionIndexId, null, getLogoutExtensions());
			String idpUrl = getSamlClient(context).getIdentityProviderLogoutUrl();

			SamlClient samlClient = getSamlClient(context);
			RedirectAction redirectAction = RedirectAction.POST;
			// Same binding choice as the login redirect, using the provider's logout method
			// instead.
			if (!samlClient.isLogoutMethodPost()) {
				redirectAction = RedirectAction.GET;
				encodedRequest = URLEncoder.encode(encodedRequest, "UTF-8");
			}

			difRedirect = new DIFRedirect(redirectAction, idpUrl);
			difRedirect.addParameter(REQUEST_PARAMETER, encodedRequest);

		} catch (Exception e) {
			errorLog.logError("Central Authentication SAML","Get Redirect Logout", e);
		}

		return difRedirect;

	}

	@Override
	public Boolean getRegistrationAvailable() {
		return SAMLConfigurations.getInstance().getAllowRegistration();
	}

	protected SamlClient getSamlClient(IDIFContext context) throws SamlException, InternalFrameworkException {
		// Rebuilds when no client exists, no timestamp is recorded, or the configuration timestamp
		// is later than the recorded one; with an equal timestamp the cached client is reused.
		if(clientSAML == null || timestampSAMLConfs == null || timestampSAMLConfs.before(SAMLConfigurations.getInstance().getTimestamp())){

			// Guarantees exactly one slash before the path: a base of "app" and a base of "app/"
			// both yield "app/page?stage=difhomestage".
			String baseURL = HttpUtils.getBaseURL();
			if (!baseURL.endsWith("/")) {
				baseURL += "/";
			}
			String assertionConsumerServiceUrl = baseURL + "page?stage=difhomestage";

			// Null metadata is replaced by an empty string so a reader can always be created.
			StringReader read = new StringReader(StringUtils.nvl(SAMLConfigurations.getInstance().getMetadata(), ""));
			SamlClient client =
					SamlClient.fromMetadata(SAMLConfigurations.getInstance().getName(),
							assertionConsumerServiceUrl,
							// Metadata XML stream
							read,
							SAMLConfigurations.getInstance().getKeyStorePrivateKeyPathSMAL(),
							SAMLConfigurations.getInstance().getKeyStorePrivateKeyPasswordSMAL(),
							SAMLConfigurations.getInstance().getPrivateKeyAliasSMAL(),SAMLConfigurations.getInstance().getPrivateKeyPasswordSMAL(),
							getNameIDPolicy());

			// Applied only when configured; otherwise the client keeps its default skew.
			if(SAMLConfigurations.getInstance().getNotBeforeSkew()!= null){
				client.setNotBeforeSkew(SAMLConfigurations.getInstance().getNotBeforeSkew());
			}
			// Shared only once its skew is set. The timestamp is recorded only after a successful
			// build, so a failed build is retried on the next call.
			clientSAML = client;
			timestampSAMLConfs = SAMLConfigurations.getInstance().getTimestamp();

		}
		return clientSAML;

	}

	@Override
	public CentralUserData getUserData(IDIFContext context) {

		CentralUserData result = null;

		try {

			// The identity provider returns its response in this parameter; with no response,
			// result stays null.
			String encodedResponse = (String) context.getRequest().getParameter(RESPONSE_PARAMETER);
			if (StringUtils.isNotEmpty(encodedResponse)) {

				DIFLogger
					.getLogger()
					.debug(new BusinessException(AbstractCentralAuthenticationSAML.class.getSimpleName() + " - "
						+ "Parameter " + RESPONSE_PARAMETER + " encodedResponse:'" + encodedResponse + "'")
						.addToExceptionContext(context).getRenderedExceptionContext());

				// A response that fails decoding or validation throws; the catch below logs it and
				// null is returned.
				SamlResponse response = getSamlClient(context).decodeAndValidateSamlResponse(encodedResponse);

				DIFLogger
					.getLogger()
					.debug(new BusinessException(AbstractCentralAuthenticationSAML.class.getSimpleName() + " - "
						+ "isSigned:'" + response.isSigned() + "'").addToExceptionContext(context)
						.getRenderedExceptionContext());

				// The base processResponse accepts only signed responses, so an unsigned one
				// yields null.
				if (!processResponse(response)) {
					return result;
				}

				Map<String, Object> userAttributes = response.getUserAttributes();

				// NameID, unless the configured id attribute is present in the response
				// attributes.
				String username = getUserID(response);
				BusinessUserValidationResult businessUserValidationResult = null;
				// Skip an assertion already rejected by the mandatory or business validation
				if (context.getSession().getAttribute(
						SESSION_VERIFIED_MANDATORY_AND_BUSINESS_ASSERTION + response.getAssertion().getID()) != null) {
					return null;

				}

				// Verify if the user have a mandatory and desirable (value) assertion
				if (SAMLConfigurations.getInstance().getMandatoryAttributesMappings().size() > 0) {

					String mandatoryAttributeMessage = "";
					Boolean mandatoryAttributeMissing = false;
					for (String key : SAMLConfigurations.getInstance().getMandatoryAttributesMappings().keySet()) {
						if (SAMLConfigurations.getInstance().getMandatoryAttributesMappings().get(key) == null) {
							continue;// No expected value configured for this attribute
						}
						if (!userAttributes.containsKey(key) || userAttributes.get(key) == null) {
							mandatoryAttributeMissing = true;
							mandatoryAttributeMessage = SAMLConfigurations.getInstance().getInvalidMissingMandatoryFieldValuesMessage();
							break;
						} else {
							String userAttributeValue = userAttributes.get(key).toString();
							String mandatoryAttributeValue = SAMLConfigurations.getInstance().getMandatoryAttributesMappings()
								.get(key);
							if (!StringUtils.equals(userAttributeValue, mandatoryAttributeValue)) {
								mandatoryAttributeMissing = true;
								mandatoryAttributeMessage = SAMLConfigurations.getInstance()
									.getInvalidMissingMandatoryFieldValuesMessage();
								break;
							}
						}
					}

					// The marker is stored before returning, so resubmitting the same assertion
					// returns null quietly at the earlier check.
					if (mandatoryAttributeMissing) {
						context.getSession().addAttribute(
								SESSION_VERIFIED_MANDATORY_AND_BUSINESS_ASSERTION + response.getAssertion().getID(),
								"true");
						context.addResultMessage("info", "", mandatoryAttributeMessage, true, true);
						return null;
					}
				}


				// Verify if the user is valid for business logic
				ICentralAuthenticationBusinessUserValidation businessUserValidation = DIFIoCRegistry.getRegistry().getImplementation(
						ICentralAuthenticationBusinessUserValidation.class);
				// An implementation must be registered; its result is reused further down to add
				// attributes for new users.
				businessUserValidationResult = businessUserValidation
					.isBusinessUserValid(userAttributes, context, username);
				
				if (!businessUserValidationResult.isValid()) {
					context.getSession().addAttribute(
							SESSION_VERIFIED_MANDATORY_AND_BUSINESS_ASSERTION + response.getAssertion().getID(),
							"true");
					context.addResultMessage("info", "", SAMLConfigurations.getInstance().getAmbiguousUserMessage(), true, true);
					return null;
				}

				
					
				DIFLogger
					.getLogger()
					.debug(new BusinessException(AbstractCentralAuthenticationSAML.class.getSimpleName() + " - "
						+ "username:'" + username + "'").addToExceptionContext(context));				

				// Stored before the optional prefix is applied, so logout sends the provider's own
				// identifier.
				context.getSession().addAttribute(USER_ID, username);
				context.getSession().addAttribute(SESSION_INDEX_ID, getSamlClient(context).getSessionIndexFromResponse(response));

				// For example, abc becomes saml__abc; this prefixed form is what is looked up and
				// created in the identity manager.
				if (SAMLConfigurations.getInstance().getUsePrefixForUsername())
					username = "saml__" + username;
				// Set here, so if a later creation step throws, the exception is logged but the
				// caller still receives this user data.
				result = new CentralUserData(username);

				IIdentityManager identityManager = DIFIoCRegistry.getRegistry().getImplementation(
						IIdentityManager.class);
				Boolean userExists = identityManager.userExists(username);

				DIFLogger
					.getLogger()
					.debug(new BusinessException(AbstractCentralAuthenticationSAML.class.getSimpleName() + " - "
						+ "username '" + username + "' exists on identity manager:'" + userExists + "'")
						.addToExceptionContext(context).getRenderedExceptionContext());


					// Runs for every accepted login, new or existing user, before any bulk
					// splitting or mapping; the base implementation does nothing.
					publishUserAttributesOnSession( context,  userAttributes);

				// User creation and attribute saving happen only on first login; existing users'
				// attributes are not updated here.
				if (!userExists) {

					DIFLogger
						.getLogger()
						.debug(new BusinessException(AbstractCentralAuthenticationSAML.class.getSimpleName() + " - "
							+ "username '" + username + "' attributes:'" + userAttributes + "'")
							.addToExceptionContext(context).getRenderedExceptionContext());

					if (StringUtils.isNotBlank(SAMLConfigurations.getInstance().getBulkParameter()) && userAttributes.containsKey(SAMLConfigurations.getInstance().getBulkParameter())){
						String bulkValues = (String) userAttributes.get(SAMLConfigurations.getInstance().getBulkParameter());
						userAttributes.remove(SAMLConfigurations.getInstance().getBulkParameter());
						if (StringUtils.isNotBlank(bulkValues)){
							// The separator is treated as a regular expression. For example, with
							// ";" the value "a=1;b=2" adds a→1 and b→2, and the bulk key is
							// removed. Each pair must contain "=", and "c=" adds c with an empty value.
							String[] values = bulkValues.split(SAMLConfigurations.getInstance().getBulkParameterSeparator());
							for (String pair : values) {
								 String[] attribute = pair.split("=", -1);
								 userAttributes.put(attribute[0], attribute[1]);
							}
						}
					}
					
					IDIFUser newUser = new DIFUserImpl();
					newUser.setID(username);
					// A random 15-character alphanumeric password, not returned or stored anywhere
					// else in this class.
					newUser.setPassword(RandomStringUtils.randomAlphanumeric(15));
					
					if (StringUtils.isNotBlank(SAMLConfigurations.getInstance().getNameAttribute()) && userAttributes.containsKey(SAMLConfigurations.getInstance().getNameAttribute())){
						// Concatenation with "" converts the attribute via String.valueOf, so a
						// null value becomes the text "null"; the email below is built the same
						// way.
						newUser.setName(userAttributes.get(SAMLConfigurations.getInstance().getNameAttribute()) + "");
					}else{
						newUser.setName(getUserName(response));
					}
					
					if (StringUtils.isNotBlank(SAMLConfigurations.getInstance().getEmailAttribute()) && userAttributes.containsKey(SAMLConfigurations.getInstance().getEmailAttribute())){
						newUser.setEmail(userAttributes.get(SAMLConfigurations.getInstance().getEmailAttribute()) + "");
					}else{
						newUser.setEmail(null);
					}
					String nick = username;
					// Names longer than 45 characters keep only their first 45.
					if(nick.length() > 45){
						nick = nick.substring(0,45);
					}
					newUser.setNick(nick);
					newUser.setProfileID(null);

					DIFLogger
							.getLogger()
							.debug(new BusinessException(AbstractCentralAuthenticationSAML.class.getSimpleName() + " - "
									+ "username '" + username + "' created on identity manager:'true'")
									.addToExceptionContext(context).getRenderedExceptionContext());

					// Map attributes
					Map<String, Object> mappedUserAttributes = new HashMap<String, Object>();
					// Each received attribute with a mapping is copied under its mapped name.
					// Example: mapping mail→email and received mail=x gives email=x. Only the
					// mapped copies are saved, and nothing is mapped when either map is empty.
					if(userAttributes.size() > 0 && getAttributeMappings().size()>0){
						for (String key : userAttributes.keySet()) {
							if(getAttributeMappings().containsKey(key)){
								mappedUserAttributes.put(getAttributeMappings().get(key), userAttributes.get(key));
							}
						}
						userAttributes.putAll(mappedUserAttributes);
					}
					
					// Add the attributes returned by the business validation
					if(businessUserValidationResult.isValid() && businessUserValidationResult.getUserAttributes()!= null && businessUserValidationResult.getUserAttributes().size() > 0){
						mappedUserAttributes.putAll(businessUserValidationResult.getUserAttributes());
					}					
					
					identityManager.addUser(newUser);

					// Save attributes
					if(mappedUserAttributes.size()>0){
						newUser.setAttributes(mappedUserAttributes);
						DIFLogger
						.getLogger()
						.debug(new BusinessException(AbstractCentralAuthenticationSAML.class.getSimpleName() + " - "
							+ "username '" + username + "' saved attributes:'" + mappedUserAttributes + "'")
							.addToExceptionContext(context).getRenderedExceptionContext());						
					}

					// Every registered user-management implementation is notified, in the order
					// the registry returns them.
					List<ICentralAuthenticationUserManagement> impls = DIFIoCRegistry.getRegistry().getImplementations(
							ICentralAuthenticationUserManagement.class);
					for (ICentralAuthenticationUserManagement authenticationUserManagement : impls) {
						authenticationUserManagement.doAfterUserCreation(newUser);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is logged and whatever result was already set is returned.
			errorLog.logError("Central Authentication SAML","Get User Data", e);
		}

		return result;
	}

	/**
	 * The configured id attribute value is cast to String; a non-string value throws, and
	 * getUserData's catch handles it.
	 */
	protected String getUserID(SamlResponse response) {
		String result = response.getNameID();
		Map<String, Object> userAttributes = response.getUserAttributes();
		if (StringUtils.isNotBlank(SAMLConfigurations.getInstance().getIdAttribute()) && userAttributes.containsKey(SAMLConfigurations.getInstance().getIdAttribute())){
			result = (String) userAttributes.get(SAMLConfigurations.getInstance().getIdAttribute());
		}
		return result;
	}

	/**
	 * Used as the display name of a new user when no name attribute is configured or present.
	 */
	protected String getUserName(SamlResponse response){
		return response.getNameID();
	}

	@Override
	public boolean isExclusiveAuthentication() {
		return true;
	}

	@Override
	public Boolean isLocal() {
		return false;
	}

	/**
	 * Subclass hook deciding whether a validated response is accepted; the base requires a
	 * signature.
	 */
	protected boolean processResponse(SamlResponse response) {
		return response.isSigned();
	}

	
	/**
	 * Empty hook for subclasses to copy response attributes into the session.
	 */
	protected void publishUserAttributesOnSession(IDIFContext context, Map<String, Object> userAttributes){
		
	}
	@Override
	public boolean supportSingleLogout(IDIFContext context) {
		// Stays false when the client cannot be built; the error is logged.
		boolean result = false;

		try {

			result = getSamlClient(context).supportSingleLogout();

		} catch (Exception e) {
			errorLog.logError("Central Authentication SAML","Support Single Logout", e);
		}

		return result;

	}

}
