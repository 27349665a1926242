// Stand-in for the com.coveo.saml client library (a fork no registry serves): a SAML 2.0 service provider client on OpenSAML 2.
package com.coveo.saml;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.common.Extensions;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.NameIDPolicy;
import org.opensaml.saml2.core.RequestAbstractType;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.SessionIndex;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.util.XMLHelper;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SamlClient {

	private static final BasicParserPool PARSER = new BasicParserPool();
	static {
		// Namespace aware; the pool's defaults refuse DOCTYPEs (no XXE).
		PARSER.setNamespaceAware(true);
	}

	private final String relyingPartyIdentifier, assertionConsumerServiceUrl, idpLoginUrl, loginMethod, responseIssuer, idpLogoutUrl,
			logoutMethod, nameIDPolicy;
	private final List<X509Certificate> certificates;
	private final BasicX509Credential signingCredential;
	private long notBeforeSkew = 0;

	public SamlClient(String relyingPartyIdentifier, String assertionConsumerServiceUrl, String idpLoginUrl, String loginMethod,
			String responseIssuer, List<X509Certificate> certificates, String idpLogoutUrl, String logoutMethod, String keyStorePath,
			String keyStorePassword, String privateKeyAlias, String privateKeyPassword, String nameIDPolicy) throws SamlException {
		this.relyingPartyIdentifier = relyingPartyIdentifier;
		this.assertionConsumerServiceUrl = assertionConsumerServiceUrl;
		this.idpLoginUrl = idpLoginUrl;
		this.loginMethod = loginMethod;
		this.responseIssuer = responseIssuer;
		this.certificates = certificates;
		this.idpLogoutUrl = idpLogoutUrl;
		this.logoutMethod = logoutMethod;
		this.nameIDPolicy = nameIDPolicy;
		if (keyStorePath == null || keyStorePath.trim().isEmpty()) {
			signingCredential = null;
			return;
		}
		try (InputStream in = new FileInputStream(keyStorePath)) {
			KeyStore keyStore = KeyStore.getInstance("JKS");
			keyStore.load(in, keyStorePassword == null ? null : keyStorePassword.toCharArray());
			signingCredential = new BasicX509Credential();
			signingCredential.setPrivateKey((PrivateKey) keyStore.getKey(privateKeyAlias,
					privateKeyPassword == null ? null : privateKeyPassword.toCharArray()));
			signingCredential.setEntityCertificate((X509Certificate) keyStore.getCertificate(privateKeyAlias));
		} catch (Exception e) {
			throw new SamlException("Cannot read the private key '" + privateKeyAlias + "' of " + keyStorePath, e);
		}
		if (signingCredential.getPrivateKey() == null)
			throw new SamlException("No private key '" + privateKeyAlias + "' in " + keyStorePath);
	}

	public static SamlClient fromMetadata(String relyingPartyIdentifier, String assertionConsumerServiceUrl, Reader idpMetadata,
			String keyStorePath, String keyStorePassword, String privateKeyAlias, String privateKeyPassword, String nameIDPolicy)
			throws SamlException {
		IDPSSODescriptor idp;
		String entityID;
		List<X509Certificate> certificates = new ArrayList<X509Certificate>();
		try {
			EntityDescriptor entity = (EntityDescriptor) unmarshall(PARSER.parse(idpMetadata));
			entityID = entity.getEntityID();
			idp = entity.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
			for (KeyDescriptor key : idp.getKeyDescriptors())
				if (key.getUse() != UsageType.ENCRYPTION)
					certificates.addAll(KeyInfoHelper.getCertificates(key.getKeyInfo()));
		} catch (Exception e) {
			throw new SamlException("Cannot read the identity provider's metadata", e);
		}
		Endpoint login = endpoint(idp.getSingleSignOnServices()), logout = endpoint(idp.getSingleLogoutServices());
		if (login == null)
			throw new SamlException("The metadata has no single sign-on service with the POST or Redirect binding");
		return new SamlClient(relyingPartyIdentifier, assertionConsumerServiceUrl, login.getLocation(), method(login), entityID,
				certificates, logout == null ? null : logout.getLocation(), method(logout), keyStorePath, keyStorePassword,
				privateKeyAlias, privateKeyPassword, nameIDPolicy);
	}

	private static Endpoint endpoint(List<? extends Endpoint> endpoints) {
		Endpoint result = null;
		for (Endpoint endpoint : endpoints)
			if (SAMLConstants.SAML2_POST_BINDING_URI.equals(endpoint.getBinding()))
				return endpoint;
			else if (result == null && SAMLConstants.SAML2_REDIRECT_BINDING_URI.equals(endpoint.getBinding()))
				result = endpoint;
		return result;
	}

	private static String method(Endpoint endpoint) {
		return endpoint != null && SAMLConstants.SAML2_POST_BINDING_URI.equals(endpoint.getBinding()) ? "POST" : "REDIRECT";
	}

	@SuppressWarnings("unchecked")
	private static <T> T build(QName name) {
		return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
	}

	private static XMLObject unmarshall(Document document) throws Exception {
		Element element = document.getDocumentElement();
		return Configuration.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
	}

	public String getIdentityProviderLoginUrl() {
		return idpLoginUrl;
	}

	public String getIdentityProviderLogoutUrl() {
		return idpLogoutUrl;
	}

	public boolean isLoginMethodPost() {
		return "POST".equalsIgnoreCase(loginMethod);
	}

	public boolean isLogoutMethodPost() {
		return "POST".equalsIgnoreCase(logoutMethod);
	}

	public boolean supportSingleLogout() {
		return idpLogoutUrl != null && !idpLogoutUrl.trim().isEmpty();
	}

	public void setNotBeforeSkew(long notBeforeSkew) {
		this.notBeforeSkew = notBeforeSkew;
	}

	public String getSamlLoginRequest(Extensions extensions) throws SamlException {
		AuthnRequest request = build(AuthnRequest.DEFAULT_ELEMENT_NAME);
		request.setAssertionConsumerServiceURL(assertionConsumerServiceUrl);
		request.setProtocolBinding(SAMLConstants.SAML2_POST_BINDING_URI);
		if (nameIDPolicy != null && !nameIDPolicy.trim().isEmpty()) {
			NameIDPolicy policy = build(NameIDPolicy.DEFAULT_ELEMENT_NAME);
			policy.setFormat(nameIDPolicy);
			policy.setAllowCreate(true);
			request.setNameIDPolicy(policy);
		}
		return encode(request, idpLoginUrl, extensions);
	}

	public String getSamlLogoutRequest(String nameId, String sessionIndex, String reason, Extensions extensions) throws SamlException {
		LogoutRequest request = build(LogoutRequest.DEFAULT_ELEMENT_NAME);
		request.setReason(reason);
		NameID id = build(NameID.DEFAULT_ELEMENT_NAME);
		id.setValue(nameId);
		request.setNameID(id);
		if (sessionIndex != null) {
			SessionIndex index = build(SessionIndex.DEFAULT_ELEMENT_NAME);
			index.setSessionIndex(sessionIndex);
			request.getSessionIndexes().add(index);
		}
		return encode(request, idpLogoutUrl, extensions);
	}

	private String encode(RequestAbstractType request, String destination, Extensions extensions) throws SamlException {
		request.setID("_" + UUID.randomUUID());
		request.setIssueInstant(new DateTime());
		request.setDestination(destination);
		Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
		issuer.setValue(relyingPartyIdentifier);
		request.setIssuer(issuer);
		request.setExtensions(extensions);
		try {
			Signature signature = null;
			if (signingCredential != null) {
				signature = build(Signature.DEFAULT_ELEMENT_NAME);
				signature.setSigningCredential(signingCredential);
				signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
				signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
				request.setSignature(signature);
			}
			Element element = Configuration.getMarshallerFactory().getMarshaller(request).marshall(request);
			if (signature != null)
				Signer.signObject(signature);
			return Base64.encodeBytes(XMLHelper.nodeToString(element).getBytes("UTF-8"), Base64.DONT_BREAK_LINES);
		} catch (Exception e) {
			throw new SamlException("Cannot build the SAML request", e);
		}
	}

	public SamlResponse decodeAndValidateSamlResponse(String encodedResponse) throws SamlException {
		Response response;
		try {
			response = (Response) unmarshall(PARSER.parse(new ByteArrayInputStream(Base64.decode(encodedResponse))));
		} catch (Exception e) {
			throw new SamlException("Cannot decode the SAML response", e);
		}
		Status status = response.getStatus();
		if (status == null || status.getStatusCode() == null || !StatusCode.SUCCESS_URI.equals(status.getStatusCode().getValue()))
			throw new SamlException("The SAML response status is not success");
		if (response.getAssertions().size() != 1)
			throw new SamlException("The SAML response must hold one assertion");
		Assertion assertion = response.getAssertions().get(0);
		if (responseIssuer != null && (response.getIssuer() != null && !responseIssuer.equals(response.getIssuer().getValue())
				|| assertion.getIssuer() == null || !responseIssuer.equals(assertion.getIssuer().getValue())))
			throw new SamlException("The SAML response does not come from " + responseIssuer);
		Conditions conditions = assertion.getConditions();
		if (conditions != null) {
			DateTime now = new DateTime();
			if (conditions.getNotBefore() != null && conditions.getNotBefore().minus(notBeforeSkew).isAfter(now)
					|| conditions.getNotOnOrAfter() != null && !conditions.getNotOnOrAfter().plus(notBeforeSkew).isAfter(now))
				throw new SamlException("The assertion is outside its validity window");
			for (AudienceRestriction restriction : conditions.getAudienceRestrictions()) {
				boolean found = false;
				for (Audience audience : restriction.getAudiences())
					found |= audience.getAudienceURI() != null && audience.getAudienceURI().equals(relyingPartyIdentifier);
				if (!found)
					throw new SamlException("The assertion is not meant for " + relyingPartyIdentifier);
			}
		}
		boolean signed = false;
		if (certificates != null && !certificates.isEmpty())
			signed = verify(response.getSignature()) | verify(assertion.getSignature());
		Map<String, Object> attributes = new HashMap<String, Object>();
		for (AttributeStatement statement : assertion.getAttributeStatements())
			for (Attribute attribute : statement.getAttributes()) {
				List<String> values = new ArrayList<String>();
				for (XMLObject value : attribute.getAttributeValues())
					values.add(value.getDOM().getTextContent());
				attributes.put(attribute.getName(), values.size() == 1 ? values.get(0) : values);
			}
		return new SamlResponse(assertion, signed, attributes);
	}

	private boolean verify(Signature signature) throws SamlException {
		if (signature == null)
			return false;
		try {
			new SAMLSignatureProfileValidator().validate(signature);
		} catch (ValidationException e) {
			throw new SamlException("The signature does not follow the SAML profile", e);
		}
		for (X509Certificate certificate : certificates) {
			BasicX509Credential credential = new BasicX509Credential();
			credential.setEntityCertificate(certificate);
			try {
				new SignatureValidator(credential).validate(signature);
				return true;
			} catch (ValidationException e) {
				// Try the next certificate
			}
		}
		throw new SamlException("Invalid signature on the SAML response");
	}

	public String getSessionIndexFromResponse(SamlResponse response) {
		List<AuthnStatement> statements = response.getAssertion().getAuthnStatements();
		return statements.isEmpty() ? null : statements.get(0).getSessionIndex();
	}
}
