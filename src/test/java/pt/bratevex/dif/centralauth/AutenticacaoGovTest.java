/*
 * Runs Autenticação.Gov logins beside Shibboleth central authentication against the host's SAML
 * identity provider, whose metadata is loaded into the SAML settings with the user name prefix
 * turned off. citizenLogin builds an assertion whose attribute lines all fall under the citizen
 * namespace G and sends it through SamlLoginTest's toIdentityProvider. Both tests therefore share
 * that class's login, request-decoding and logout helpers.
 */
package pt.bratevex.dif.centralauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Host;

/**
 * Autenticação.Gov beside Shibboleth as the central authentication, with the user name prefix off; the identity
 * provider stand-in plays both.
 */
public class AutenticacaoGovTest {

	private static final String G = "http://interop.gov.pt/MDC/Cidadao/";

	@BeforeClass
	public static void start() throws Exception {
		Host.setting("RemoteAuthentication", "centralAuthentication=Shibboleth");
		Host.start();
		// The SAML settings need the metadata served by the running host, so they can only be
		// written after start.
		Host.setting("RemoteAuthentication/SAML", "metadata=" + new Host().get("idp/metadata").body, "name=sp", "usePrefixForUsername=false");
		Host.setting("RemoteAuthentication/AutenticacaoGov", "active=true", "homologationModeURL=" + Host.base + "idp/sso",
				"relyingPartyIdentifier=sp", "requiredAttributes=" + G + "NomeCompleto," + G + "NIC," + G + "NIF",
				"optionalAttributes=" + G + "NIF," + G + "DataNascimento," + G + "NomeApelidoPai");
	}

	private static Host citizenLogin(String attributes) throws Exception {
		// Every attribute line gets G in front of it: the leading G covers the first line, and
		// replacing each newline with a newline plus G covers the rest.
		return SamlLoginTest.toIdentityProvider("&caimpl=AutenticacaoGov", "user", "x", "issuer", "autogov", "sign", "none", "attributes",
				G + attributes.replace("\n", "\n" + G)).submit();
	}

	@Test
	public void citizenIsLoggedInWithPersonDataAndLoggedOut() throws Exception {
		Host browser = new Host().get("page?stage=difhomestage&loginparam=true&caimpl=AutenticacaoGov");
		Matcher requested = Pattern.compile("Name=\"" + G + "(\\w+)\"[^>]*isRequired=\"(\\w+)\"").matcher(SamlLoginTest.samlRequest(browser));
		String names = "";
		while (requested.find())
			names += requested.group(1) + "=" + requested.group(2) + " ";
		// NIF is in both the required and the optional lists but appears once, as required; the
		// optional attributes follow the required ones.
		assertEquals("NIC=true NomeCompleto=true NIF=true DataNascimento=false NomeApelidoPai=false ", names);
		assertTrue(SamlLoginTest.samlRequest(browser).contains(">3</FAAALevel>"));

		browser = citizenLogin("NIC=12345678\nNomeCompleto=Maria  da Silva Santos\nNomeApelidoPai=Santos\nNomeProprioPai=Jose\n"
				+ "NomeProprioMae=Ana\nNomeApelidoMae=Silva\nDataNascimento=01-02-1980\nDataValidade=unknown");
		// The user id joins the father's surname and the NIC. When NomeApelidoPai is absent, as in
		// the last login, the AUTOGOV prefix takes the surname's place.
		assertEquals("Santos_12345678", browser.user());
		assertTrue(browser.body.contains(">PERSON_DATA_NOME_PAI=Jose Santos<") && browser.body.contains(">PERSON_DATA_NOME_MAE=Ana Silva<"));
		assertTrue(browser.body.contains(">PERSON_DATA_DATA_NASCIMENTO=" + new SimpleDateFormat("dd/MM/yyyy").parse("01/02/1980") + "<"));
		// A DataValidade value that cannot be parsed produces no person data entry at all.
		assertFalse(browser.body.contains("PERSON_DATA_DATA_VALIDADE"));
		assertTrue(SamlLoginTest.logOut(browser, "page?stage=difhomestage&amp;logoutparam=true&amp;slorequest=true</LogoutUrl>"));

		assertEquals("AUTOGOV_87654321", citizenLogin("NIC=87654321").user());
	}

	@Test
	public void shibbolethUserIsLoggedInWithoutPrefixAndLoggedOut() throws Exception {
		Host browser = SamlLoginTest.toIdentityProvider("", "user", "bob").submit();
		assertEquals("bob", browser.user());
		assertTrue(SamlLoginTest.logOut(browser, ">bob</saml2:NameID>"));
	}
}
