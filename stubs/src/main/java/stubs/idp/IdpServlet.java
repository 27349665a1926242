// Stand-in for a SAML identity provider: metadata, single sign-on (a form for the user and attributes) and single logout,
// with the HTTP-POST binding, at /idp/*.
package stubs.idp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.web.Html;

public class IdpServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final String AUTOGOV_ISSUER = "https://autenticacao.cartaodecidadao.pt";
	private static final BasicParserPool PARSER = new BasicParserPool();
	private static BasicX509Credential credential;

	private static synchronized BasicX509Credential credential() throws Exception {
		if (credential == null) {
			KeyStore keyStore = KeyStore.getInstance("JKS");
			try (InputStream in = IdpServlet.class.getResourceAsStream("/stubs/idp/idp.jks")) {
				keyStore.load(in, "changeit".toCharArray());
			}
			credential = new BasicX509Credential();
			credential.setPrivateKey((PrivateKey) keyStore.getKey("idp", "changeit".toCharArray()));
			credential.setEntityCertificate((X509Certificate) keyStore.getCertificate("idp"));
		}
		return credential;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		String entityID = "http://localhost:" + req.getLocalPort() + "/idp";
		try {
			if ("/metadata".equals(req.getPathInfo()))
				metadata(entityID, resp);
			else if ("/slo".equals(req.getPathInfo()) || "/sso".equals(req.getPathInfo()) && samlRequest(req) != null
					&& "LogoutRequest".equals(parse(samlRequest(req)).getLocalName()))
				// Autenticação.Gov takes the logout request at its login URL
				slo(req, resp);
			else if ("/sso".equals(req.getPathInfo()))
				sso(entityID, req, resp);
			else
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	/**
	 * The metadata lists only the signing certificate and the HTTP-POST single sign-on and logout
	 * endpoints, with none of the other roles or bindings a real provider may publish.
	 */
	private void metadata(String entityID, HttpServletResponse resp) throws Exception {
		String post = " Binding=\"" + SAMLConstants.SAML2_POST_BINDING_URI + "\" Location=\"" + entityID;
		resp.setContentType("text/xml;charset=UTF-8");
		resp.getWriter().write("<md:EntityDescriptor xmlns:md=\"" + SAMLConstants.SAML20MD_NS + "\" entityID=\"" + entityID + "\">"
				+ "<md:IDPSSODescriptor protocolSupportEnumeration=\"" + SAMLConstants.SAML20P_NS + "\"><md:KeyDescriptor use=\"signing\">"
				+ "<ds:KeyInfo xmlns:ds=\"" + SAMLConstants.XMLSIG_NS + "\"><ds:X509Data><ds:X509Certificate>"
				+ Base64.encodeBytes(credential().getEntityCertificate().getEncoded(), Base64.DONT_BREAK_LINES)
				+ "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor><md:SingleLogoutService" + post + "/slo\"/>"
				+ "<md:SingleSignOnService" + post + "/sso\"/></md:IDPSSODescriptor></md:EntityDescriptor>");
	}

	private void sso(String entityID, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String samlRequest = samlRequest(req), relayState = req.getParameter("RelayState"), user = req.getParameter("user");
		if (samlRequest == null) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "SAMLRequest is missing");
			return;
		}
		resp.setContentType("text/html;charset=UTF-8");
		// Without a user parameter the form is shown; once it is submitted, any user name is
		// accepted with no credential check, unlike a real identity provider.
		if (user == null) {
			resp.getWriter().write("<html><body><h1>SAML identity provider stand-in</h1><form method=\"post\" action=\"sso\">"
					+ Html.hidden("SAMLRequest", samlRequest) + Html.hidden("RelayState", relayState)
					+ "<p>User <input name=\"user\"></p><p>Attributes, one name=value a line<br>"
					+ "<textarea name=\"attributes\" rows=\"8\" cols=\"80\"></textarea></p>"
					+ "<p><label><input type=\"checkbox\" name=\"issuer\" value=\"autogov\"> Autentica&ccedil;&atilde;o.Gov issuer</label></p>"
					+ "<p>Sign <select name=\"sign\"><option>response</option><option>assertion</option><option>none</option></select></p>"
					+ "<input type=\"submit\" value=\"Sign in\"></form></body></html>");
			return;
		}
		Element request = parse(samlRequest);
		String requestID = request.getAttribute("ID"), acs = request.getAttribute("AssertionConsumerServiceURL");
		String issuer = "autogov".equals(req.getParameter("issuer")) ? AUTOGOV_ISSUER : entityID;
		DateTime now = new DateTime();

		Response response = build(Response.DEFAULT_ELEMENT_NAME);
		response.setID(newID());
		response.setIssueInstant(now);
		response.setInResponseTo(requestID);
		response.setDestination(acs);
		response.setIssuer(issuer(issuer));
		Status status = build(Status.DEFAULT_ELEMENT_NAME);
		StatusCode code = build(StatusCode.DEFAULT_ELEMENT_NAME);
		code.setValue(StatusCode.SUCCESS_URI);
		status.setStatusCode(code);
		response.setStatus(status);

		Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
		assertion.setID(newID());
		assertion.setIssueInstant(now);
		assertion.setIssuer(issuer(issuer));
		Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
		NameID nameID = build(NameID.DEFAULT_ELEMENT_NAME);
		nameID.setValue(user);
		subject.setNameID(nameID);
		SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
		confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
		SubjectConfirmationData confirmationData = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
		confirmationData.setInResponseTo(requestID);
		confirmationData.setRecipient(acs);
		confirmationData.setNotOnOrAfter(now.plusMinutes(5));
		confirmation.setSubjectConfirmationData(confirmationData);
		subject.getSubjectConfirmations().add(confirmation);
		assertion.setSubject(subject);
		Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
		conditions.setNotBefore(now);
		conditions.setNotOnOrAfter(now.plusMinutes(5));
		AudienceRestriction restriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
		Audience audience = build(Audience.DEFAULT_ELEMENT_NAME);
		audience.setAudienceURI(request.getElementsByTagNameNS(SAMLConstants.SAML20_NS, "Issuer").item(0).getTextContent().trim());
		restriction.getAudiences().add(audience);
		conditions.getAudienceRestrictions().add(restriction);
		assertion.setConditions(conditions);
		AuthnStatement authn = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
		authn.setAuthnInstant(now);
		authn.setSessionIndex(newID());
		AuthnContext context = build(AuthnContext.DEFAULT_ELEMENT_NAME);
		AuthnContextClassRef classRef = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
		// The authentication context is always reported as PasswordProtectedTransport, though no
		// password is checked.
		classRef.setAuthnContextClassRef(AuthnContext.PPT_AUTHN_CTX);
		context.setAuthnContextClassRef(classRef);
		authn.setAuthnContext(context);
		assertion.getAuthnStatements().add(authn);
		AttributeStatement statement = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
		Map<String, Attribute> attributes = new LinkedHashMap<String, Attribute>();
		String lines = req.getParameter("attributes");
		// Attributes come from the form text, not from a user store: a line with no '=' or
		// starting with '=' is skipped, and a repeated name adds values, so "role=a" and "role=b"
		// give one attribute role with values a and b.
		for (String line : lines == null ? new String[0] : lines.split("\r?\n")) {
			int eq = line.indexOf('=');
			if (eq <= 0)
				continue;
			String name = line.substring(0, eq).trim();
			if (!attributes.containsKey(name)) {
				attributes.put(name, (Attribute) build(Attribute.DEFAULT_ELEMENT_NAME));
				attributes.get(name).setName(name);
				statement.getAttributes().add(attributes.get(name));
			}
			XSString value = (XSString) Configuration.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
					.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			value.setValue(line.substring(eq + 1).trim());
			attributes.get(name).getAttributeValues().add(value);
		}
		if (!attributes.isEmpty())
			assertion.getAttributeStatements().add(statement);
		response.getAssertions().add(assertion);

		String sign = req.getParameter("sign");
		Signature signature = "none".equals(sign) ? null : (Signature) build(Signature.DEFAULT_ELEMENT_NAME);
		if (signature != null) {
			signature.setSigningCredential(credential());
			signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
			signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
			if ("assertion".equals(sign))
				assertion.setSignature(signature);
			else
				response.setSignature(signature);
		}
		Element element = Configuration.getMarshallerFactory().getMarshaller(response).marshall(response);
		if (signature != null)
			Signer.signObject(signature);
		String encoded = Base64.encodeBytes(XMLHelper.nodeToString(element).getBytes("UTF-8"), Base64.DONT_BREAK_LINES);
		resp.getWriter().write("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + Html.escape(acs) + "\">"
				+ Html.hidden("SAMLResponse", encoded) + Html.hidden("RelayState", relayState)
				+ "<noscript><input type=\"submit\" value=\"Continue\"></noscript></form></body></html>");
	}

	private void slo(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// Logout ends no session and sends no LogoutResponse, unlike SAML single logout; it only
		// redirects to the request's LogoutUrl extension element when present, else to the host
		// page with logout parameters.
		String url = "http://localhost:" + req.getLocalPort() + "/page?stage=difhomestage&logoutparam=true&slorequest=true";
		String samlRequest = samlRequest(req);
		if (samlRequest != null) {
			NodeList logoutUrl = parse(samlRequest).getElementsByTagNameNS("http://autenticacao.cartaodecidadao.pt/logout", "LogoutUrl");
			if (logoutUrl.getLength() > 0)
				url = logoutUrl.item(0).getTextContent().trim();
		}
		resp.sendRedirect(url);
	}

	private static String samlRequest(HttpServletRequest req) throws IOException {
		String value = req.getParameter("SAMLRequest");
		if (value != null && value.contains("%"))
			value = URLDecoder.decode(value, "UTF-8");
		return value == null ? null : value.replace(' ', '+');
	}

	private static Element parse(String base64) throws Exception {
		return PARSER.parse(new ByteArrayInputStream(Base64.decode(base64))).getDocumentElement();
	}

	@SuppressWarnings("unchecked")
	private static <T> T build(QName name) {
		return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
	}

	private static Issuer issuer(String value) {
		Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
		issuer.setValue(value);
		return issuer;
	}

	private static String newID() {
		return "_" + UUID.randomUUID();
	}
}
