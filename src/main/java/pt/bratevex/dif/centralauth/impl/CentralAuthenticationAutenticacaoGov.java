/*
 * Implements SAML sign-in with the Portuguese citizen authentication service on top of the shared
 * SAML base class. The login request gets an extension that lists the citizen attributes to ask
 * for and a fixed authentication level. The logout request gets an extension with the URL to
 * return to. One SamlClient is cached in static fields for all instances and is rebuilt only when
 * the configuration timestamp moves forward. After sign-in, the user id is built from the surname
 * and the civil id number, and citizen data from the response is copied into the session.
 */
package pt.bratevex.dif.centralauth.impl;

import com.coveo.saml.SamlClient;
import com.coveo.saml.SamlException;
import com.coveo.saml.SamlResponse;

import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.opensaml.saml2.common.Extensions;
import org.opensaml.saml2.common.impl.ExtensionsBuilder;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.impl.XSAnyBuilder;

import pt.bratevex.dif.centralauth.configurations.AutenticacaoGovConfigurations;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.DEMRegistryImpl;
import pt.bratevex.dif.exception.InternalFrameworkException;
import pt.bratevex.dif.utils.http.HttpUtils;
import pt.bratevex.utils.common.DateUtils;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Implementation of a SAML Authentication mechanism with the Portuguese Autenticacao GOV system
 *
 */
public class CentralAuthenticationAutenticacaoGov extends AbstractCentralAuthenticationSAML {

	/**
	 * Attribute URIs used as the Name of each requested attribute and as the keys looked up in the
	 * response's user attributes.
	 */
	public static final String			DATA_NASCIMENTO				= "http://interop.gov.pt/MDC/Cidadao/DataNascimento";
	public static final String			DATA_VALIDADE				= "http://interop.gov.pt/MDC/Cidadao/DataValidade";
	public static final String			EMAIL						= "http://interop.gov.pt/MDC/Cidadao/CorreioElectronico";

	/**
	 * Returned by getName and also sent as the caimpl parameter of the assertion consumer URL.
	 */
	public static final String			NAME						= "AutenticacaoGov";
	public static final String			NIC							= "http://interop.gov.pt/MDC/Cidadao/NIC";
	public static final String			NIF							= "http://interop.gov.pt/MDC/Cidadao/NIF";
	public static final String			NOME_APELIDO_MAE			= "http://interop.gov.pt/MDC/Cidadao/NomeApelidoMae";
	public static final String			NOME_APELIDO_PAI			= "http://interop.gov.pt/MDC/Cidadao/NomeApelidoPai";
	public static final String			NOME_COMPLETO				= "http://interop.gov.pt/MDC/Cidadao/NomeCompleto";
	public static final String			NOME_PROPRIO_MAE			= "http://interop.gov.pt/MDC/Cidadao/NomeProprioMae";
	public static final String			NOME_PROPRIO_PAI			= "http://interop.gov.pt/MDC/Cidadao/NomeProprioPai";
	/**
	 * Shared by every instance. getSamlClient creates it lazily and replaces it when the
	 * configuration timestamp changes.
	 */
	private static SamlClient			clienteSAML					= null;
	/**
	 * The configuration timestamp the cached client was built from.
	 */
	private static Calendar				timestampConfs				= null;

	public CentralAuthenticationAutenticacaoGov() {

	}

	@Override
	protected Map<String, String> getAttributeMappings() throws ConfigurationException {
		// Returns a new empty map on each call.
		return new HashMap<String, String>();
	}

	@Override
	public String getCSSClass() {
		return "autogov_button";
	}

	@Override
	public Boolean getChangePasswordAvailable() {
		return false;
	}

	@Override
	public String getDescription() {
		return AutenticacaoGovConfigurations.getInstance().getDescription();
	}

	@Override
	protected Extensions getLoginExtensions() {
		// Holds RequestedAttributes followed by FAAALevel, in the order they are added at the end
		// of the method.
		Extensions extensions = new ExtensionsBuilder().buildObject("urn:oasis:names:tc:SAML:2.0:protocol",
				"Extensions",
				"samlp");

		// Records every name already requested, so a name repeated across NIC, the required list
		// and the optional list is sent only once. The first occurrence wins, so a name in both
		// lists stays required.
		Set<String> insertedAttributes = new HashSet<String>();

		XSAny requestedAttributes = new XSAnyBuilder().buildObject(new QName("http://autenticacao.cartaodecidadao.pt/atributos",
				"RequestedAttributes"));
		// NIC is always the first attribute and is always required, because getUserID builds the
		// user id from it.
		XSAny requestedAttributeNIC = new XSAnyBuilder().buildObject("http://autenticacao.cartaodecidadao.pt/atributos",
				"RequestedAttribute",
				"");
		requestedAttributeNIC.getUnknownAttributes().put(new QName("Name"), NIC);
		requestedAttributeNIC.getUnknownAttributes().put(new QName("NameFormat"), "urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
		requestedAttributeNIC.getUnknownAttributes().put(new QName("isRequired"), "true");

		requestedAttributes.getUnknownXMLObjects().add(requestedAttributeNIC);

		insertedAttributes.add(NIC);

		// A comma-separated list of attribute URIs. A null or blank value adds nothing.
		String requiredAttribs = AutenticacaoGovConfigurations.getInstance().getRequiredAttributes();
		if (StringUtils.isNotBlank(requiredAttribs)) {
			// Names are split on "," and trimmed, so "A, B" yields "A" and "B".
			for (String attrib : requiredAttribs.trim().split("\\s*,\\s*")) {
				// Repeats inside one list are also skipped. For example, "NIF, NIC, NIF" adds only
				// NIF, because NIC is already present.
				if (!insertedAttributes.contains(attrib)) {
					XSAny ra = new XSAnyBuilder().buildObject("http://autenticacao.cartaodecidadao.pt/atributos",
							"RequestedAttribute",
							"");
					ra.getUnknownAttributes().put(new QName("Name"), attrib);
					ra.getUnknownAttributes().put(new QName("NameFormat"), "urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
					ra.getUnknownAttributes().put(new QName("isRequired"), "true");
					insertedAttributes.add(attrib);
					requestedAttributes.getUnknownXMLObjects().add(ra);
				}
			}
		}

		String optionalAttribs = AutenticacaoGovConfigurations.getInstance().getOptionalAttributes();
		if (StringUtils.isNotBlank(optionalAttribs)) {
			// Parsed the same way as the required list, but each new entry is sent with isRequired
			// set to false.
			for (String attrib : optionalAttribs.trim().split("\\s*,\\s*")) {
				if (!insertedAttributes.contains(attrib)) {
					XSAny ra = new XSAnyBuilder().buildObject("http://autenticacao.cartaodecidadao.pt/atributos",
							"RequestedAttribute",
							"");
					ra.getUnknownAttributes().put(new QName("Name"), attrib);
					ra.getUnknownAttributes().put(new QName("NameFormat"), "urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
					ra.getUnknownAttributes().put(new QName("isRequired"), "false");
					insertedAttributes.add(attrib);
					requestedAttributes.getUnknownXMLObjects().add(ra);
				}
			}
		}

		// The level is fixed at 3 here and is not read from configuration.
		XSAny FAAALevel = new XSAnyBuilder().buildObject(new QName("http://autenticacao.cartaodecidadao.pt/atributos",
				"FAAALevel"));
		FAAALevel.setTextContent("3");

		extensions.getUnknownXMLObjects().add(requestedAttributes);
		extensions.getUnknownXMLObjects().add(FAAALevel);

		return extensions;
	}

	@Override
	protected Extensions getLogoutExtensions() {
		Extensions extensions = new ExtensionsBuilder().buildObject("urn:oasis:names:tc:SAML:2.0:protocol",
				"Extensions",
				"samlp");
		XSAny logoutUrl = new XSAnyBuilder().buildObject(new QName("http://autenticacao.cartaodecidadao.pt/logout",
				"LogoutUrl"));

		// If getBaseURL fails, the stack trace is printed and url stays empty, so the result is
		// the relative "/page?stage=difhomestage&logoutparam=true&slorequest=true".
		String url = "";
		try {
			url = HttpUtils.getBaseURL();
		} catch (InternalFrameworkException e) {
			e.printStackTrace();
		}
		if (!url.endsWith("/")) {
			url = url + "/";
		}
		// Sends the user back to the home stage, with flags marking the request as a logout and a
		// single-logout request.
		url += "page?stage=difhomestage&logoutparam=true&slorequest=true";

		logoutUrl.setTextContent(url);

		extensions.getUnknownXMLObjects().add(logoutUrl);

		return extensions;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Boolean getRecoverPasswordAvailable() {
		return false;
	}

	@Override
	public Boolean getRegistrationAvailable() {
        return false;
	}

	@Override
	protected SamlClient getSamlClient(IDIFContext context) throws SamlException, InternalFrameworkException {
		// The client is rebuilt when none exists, when no timestamp was recorded, or when the
		// configuration timestamp is later than the cached one. An equal timestamp reuses the
		// cached client.
		if (clienteSAML == null || timestampConfs == null || timestampConfs.before(AutenticacaoGovConfigurations.getInstance()
				.getTimestamp())) {
			AutenticacaoGovConfigurations confs = AutenticacaoGovConfigurations.getInstance();

			// attributes
			String relyingPartyIdentifier = confs.getRelyingPartyIdentifier();
			String assertionConsumerServiceUrl = null;
			// Unlike in getLogoutExtensions, a failure here propagates to the caller and leaves
			// the cached client unchanged.
			String baseURL = HttpUtils.getBaseURL();
			if (!baseURL.endsWith("/")) {
				baseURL = baseURL + "/";
			}
			assertionConsumerServiceUrl = baseURL + "page?stage=difhomestage&caimpl=" + NAME;

			// The same URL serves login and logout. The homologation URL is the default, and
			// production mode replaces it.
			String identityProviderLoginUrl = confs.getHomologationModeURL();
			String identityProviderLogoutUrl = confs.getHomologationModeURL();
			if (confs.getProductionMode()) {
				identityProviderLoginUrl = confs.getProductionModeURL();
				identityProviderLogoutUrl = confs.getProductionModeURL();
			}
			// hard coded attributes
			String loginMethod = "POST";
			String logoutMethod = "POST";
			String responseIssuer = "https://autenticacao.cartaodecidadao.pt";

			String keyStorePrivateKeyPath = confs.getKeyStorePrivateKeyPath();
			String keyStorePrivateKeyPassword = confs.getKeyStorePrivateKeyPassword();
			String privateKeyAlias = confs.getPrivateKeyAlias();
			String privateKeyPassword = confs.getPrivateKeyPassword();

			// create the client
			clienteSAML = new SamlClient(relyingPartyIdentifier,
					assertionConsumerServiceUrl,
					identityProviderLoginUrl,
					loginMethod,
					responseIssuer,
					null,
					identityProviderLogoutUrl,
					logoutMethod,
					keyStorePrivateKeyPath,
					keyStorePrivateKeyPassword,
					privateKeyAlias,
					privateKeyPassword,
					getNameIDPolicy());
			// The timestamp is recorded only after the constructor returns. If construction
			// throws, the old client and timestamp stay, and the next call tries again.
			timestampConfs = confs.getTimestamp();
		}

		return clienteSAML;
	}

	@Override
	protected String getUserID(SamlResponse response) {
		// Response attribute values are cast to String.
		String nic = (String) response.getUserAttributes().get(NIC);
		String nomeCompleto = (String) response.getUserAttributes().get(NOME_COMPLETO);
		String ultimoNome = "AUTOGOV";

		// The last whitespace-separated word becomes the surname. For example, "Maria Silva
		// Santos" with NIC 123 gives "Santos_123". Without a full name the result is
		// "AUTOGOV_123".
		if (nomeCompleto != null) {
			String[] nomes = nomeCompleto.split("\\s+");
			ultimoNome = nomes[nomes.length - 1];
		}

		return ultimoNome + "_" + nic;
	}

	@Override
	protected String getUserName(SamlResponse response) {
		// Null when the response carries no full-name attribute.
		return (String) response.getUserAttributes().get(NOME_COMPLETO);
	}

	@Override
	public Boolean isActive() {
		// Both conditions must hold: the configuration flag and the registration of the named
		// application in the DEM registry.
		return AutenticacaoGovConfigurations.getInstance().getActive()
				&& DEMRegistryImpl.getRegistry().getApplication("AutoGovISApplication").isRegistered();
	}

	@Override
	public boolean isExclusiveAuthentication() {
		return false;
	}

	@Override
	protected boolean processResponse(SamlResponse response) {
		// Every response is accepted here, with no extra checks.
		return true;
	}

	@Override
	protected void publishUserAttributesOnSession(IDIFContext context,
			Map<String, Object> userAttributes) {
		// The parent publishes first. This method then adds PERSON_DATA_* session keys on top.
		super.publishUserAttributesOnSession(context, userAttributes);
		String idCivil = "";
		String idFiscal = "";
		String nomePai = "";
		String nomeMae = "";
		String dataNascimento = "";
		String dataValidade = "";
		String email = "";

		// Keys are matched case-insensitively. Keys that match none of the listed URIs are
		// ignored.
		for (Map.Entry<String, Object> entry : userAttributes.entrySet()) {
			String key = entry.getKey();
			String value = (String) entry.getValue();
			if (key.equalsIgnoreCase(NIC)) {
				idCivil = value;
			} else if (key.equalsIgnoreCase(NIF)) {
				idFiscal = value;
			} else if (key.equalsIgnoreCase(NOME_PROPRIO_MAE)) {
				// A given name is prepended and a surname appended, so given name "A" with surname
				// "B" becomes "A B" whichever arrives first. The father's name below follows the same
				// rule.
				nomeMae = value + (StringUtils.isNotBlank(nomeMae) ? (" " + nomeMae) : "");
			} else if (key.equalsIgnoreCase(NOME_APELIDO_MAE)) {
				nomeMae = (StringUtils.isNotBlank(nomeMae) ? (nomeMae + " ") : "") + value;
			} else if (key.equalsIgnoreCase(NOME_PROPRIO_PAI)) {
				nomePai = value + (StringUtils.isNotBlank(nomePai) ? (" " + nomePai) : "");
			} else if (key.equalsIgnoreCase(NOME_APELIDO_PAI)) {
				nomePai = (StringUtils.isNotBlank(nomePai) ? (nomePai + " ") : "") + value;
			} else if (key.equalsIgnoreCase(DATA_NASCIMENTO)) {
				dataNascimento = value;
			} else if (key.equalsIgnoreCase(DATA_VALIDADE)) {
				dataValidade = value;
			} else if (key.equalsIgnoreCase(EMAIL)) {
				email = value;
			}
		}

		// Only non-blank values are written, so a missing attribute leaves its session key unset
		// rather than empty.
		if (StringUtils.isNotBlank(idCivil)) {
			context.getSession().addAttribute("PERSON_DATA_NUMERO_IDENTIFICACAO_CIVIL", idCivil);
		}
		if (StringUtils.isNotBlank(idFiscal)) {
			context.getSession().addAttribute("PERSON_DATA_NUMERO_IDENTIFICACAO_FISCAL", idFiscal);
		}
		if (StringUtils.isNotBlank(nomePai)) {
			context.getSession().addAttribute("PERSON_DATA_NOME_PAI", nomePai);
		}
		if (StringUtils.isNotBlank(nomeMae)) {
			context.getSession().addAttribute("PERSON_DATA_NOME_MAE", nomeMae);
		}
		// Dashes become slashes before parsing, so "1980-05-17" is parsed as "1980/05/17". If
		// parsing fails, the trace is printed, that key is skipped and the remaining attributes
		// are still published.
		if (StringUtils.isNotBlank(dataNascimento)) {
			try {
				context.getSession()
						.addAttribute("PERSON_DATA_DATA_NASCIMENTO",
								DateUtils.stringToSimpleDate(dataNascimento.replaceAll("-", "/")));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		if (StringUtils.isNotBlank(dataValidade)) {
			try {
				context.getSession()
						.addAttribute("PERSON_DATA_DATA_VALIDADE",
								DateUtils.stringToSimpleDate(dataValidade.replaceAll("-", "/")));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		if (StringUtils.isNotBlank(email)) {
			context.getSession().addAttribute("PERSON_DATA_EMAIL", email);
		}
	}

}
