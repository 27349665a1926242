/*
 * Submits the CentralAuthenticationConfiguration stage's form as a browser and checks both the
 * stored properties files and the page that comes back. submit first opens the stage, so that
 * Host.submit can take the form's action and hidden fields from that page, then sends the two
 * required messages ahead of the test's own fields. Grid rows added through the stage's ajax calls
 * on the same browser are written only when that browser then submits. The Shibboleth test toggles
 * a JVM-wide system property and clears it again in a finally block.
 */
package pt.bratevex.dif.presentation.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.dif.centralauth.configurations.SAMLConfigurations;
import stubs.Host;

/**
 * Submitting the configuration stage's form: what is written, what is refused, and the Shibboleth parser check.
 */
public class CentralAuthenticationConfigurationSubmitTest {

	static final String STAGE = CentralAuthenticationConfigurationTest.STAGE;
	/**
	 * The JDK's internal Xerces DocumentBuilderFactory class, set as
	 * javax.xml.parsers.DocumentBuilderFactory so that the Shibboleth check passes.
	 */
	static final String XERCES = "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl";
	static String metadata;

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
		metadata = new Host().get("idp/metadata").body;
	}

	/** Opens the form and submits it with the messages it requires and the given fields. */
	static Host submit(Host browser, String... fields) throws Exception {
		browser.get(STAGE);
		// Four fixed slots for the two message pairs, then the fields, e.g. six fields give ten
		// entries. Because Host.submit fills a map in order, a field repeated by the caller
		// overrides its default message.
		String[] all = new String[fields.length + 4];
		System.arraycopy(new String[] {"ambiguousUserMessage", "Ambiguous", "invalidMissingMandatoryFieldValuesMessage", "Missing"}, 0, all, 0, 4);
		System.arraycopy(fields, 0, all, 4, fields.length);
		return browser.submit(all);
	}

	@Test
	public void submitWritesTheSettingsThatCentralLoginThenUses() throws Exception {
		Host browser = new Host();
		// These inserts change only the session's copy of the grids; the submit below is what
		// writes them to the Mappings files.
		browser.get(STAGE + "&_ajax=attributesMappingsSAML&_rest=insert&key=mail&value=email");
		browser.get(STAGE + "&_ajax=mandatoryAttributesMappingsSAML&_rest=insert&key=affiliation&value=staff");
		submit(browser, "centralAuthImplementation", "simpleSAMLphp", "clientNameSMAL", "sp", "metadataSAML", metadata, "notBeforeSkew", "500",
				"allowRegistrationCAS", "true");
		// An empty errors list means the form was accepted and saved.
		assertTrue(browser.body.contains("<ul id=\"errors\"></ul>"));
		assertEquals("simpleSAMLphp", Host.stored("RemoteAuthentication").getProperty("centralAuthentication"));
		assertEquals(metadata, Host.stored("RemoteAuthentication/SAML").getProperty("metadata"));
		assertEquals("500", Host.stored("RemoteAuthentication/SAML").getProperty("notBeforeSkew"));
		assertEquals("true", Host.stored("RemoteAuthentication/CAS").getProperty("allowRegistration"));
		assertEquals("{mail=email}", Host.stored("RemoteAuthentication/SAML/Mappings").toString());
		assertEquals("{affiliation=staff}", Host.stored("RemoteAuthentication/SAML/MandatoryMappings").toString());
		SAMLConfigurations saml = SAMLConfigurations.getInstance();
		// The mapping is changed through SAMLConfigurations itself, and set back so that it is
		// written to the Mappings file.
		saml.getAttributesMapping().put("tel", "phone");
		saml.setAttributeMappings(saml.getAttributesMapping());
		saml.setMandatoryAttributesMappings(saml.getMandatoryAttributesMappings());
		// The stored file gets tel=phone, and the in-memory map also finds the "mail" key when
		// asked for "MAIL".
		assertEquals("phone email", Host.stored("RemoteAuthentication/SAML/Mappings").getProperty("tel") + " " + saml.getAttributesMapping().get("MAIL"));
		// Writing the mandatory mappings back unchanged leaves the stored file as it was.
		assertEquals("{affiliation=staff}", Host.stored("RemoteAuthentication/SAML/MandatoryMappings").toString());
		// A fresh browser has a new session, so what it shows must come from the saved settings.
		String page = new Host().get(STAGE).body;
		assertTrue(page.contains("<option value=\"simpleSAMLphp\" selected>") && page.contains("name=\"clientNameSMAL\" value=\"sp\""));
		assertTrue(new Host().get("page?stage=difhomestage&loginparam=true").body.contains("action=\"" + Host.base + "idp/sso\""));
	}

	@Test
	public void savedTextIsStoredAndShownAsTyped() throws Exception {
		// shown captures the value the page renders for the missing-fields message.
		String text = "User doesn't have all required information for authentication.", shown = "name=\"invalidMissingMandatoryFieldValuesMessage\" value=\"([^\"]*)\"";
		Host browser = new Host();
		submit(browser, "centralAuthImplementation", "LOCAL", "invalidMissingMandatoryFieldValuesMessage", text, "ambiguousUserMessage", "<b>Ambiguous</b>");
		// The second submit sends back what the page showed, after Host.find has unescaped it; the
		// stored text must still equal the original, so the round trip does not escape it twice.
		submit(browser, "centralAuthImplementation", "LOCAL", "invalidMissingMandatoryFieldValuesMessage", Host.find(shown, browser.body), "ambiguousUserMessage", "<b>Ambiguous</b>");
		assertEquals(text, Host.stored("RemoteAuthentication/SAML").getProperty("invalidMissingMandatoryFieldValuesMessage"));
		assertEquals(text, Host.find(shown, new Host().get(STAGE).body));
		// Markup in a message is stored escaped, not as typed.
		assertEquals("&lt;b&gt;Ambiguous&lt;/b&gt;", Host.stored("RemoteAuthentication/SAML").getProperty("ambiguousUserMessage"));
	}

	@Test
	public void refusedFormWritesNothingAndLocalNeedsNoSamlFields() throws Exception {
		Host browser = new Host();
		String before = Host.stored("RemoteAuthentication/SAML").toString();
		// An empty client name and a non-numeric skew are both refused: each gets its own error
		// entry, the typed value is shown again, and the SAML section is left exactly as before.
		submit(browser, "centralAuthImplementation", "simpleSAMLphp", "clientNameSMAL", "", "metadataSAML", metadata, "notBeforeSkew", "ten");
		assertTrue(browser.body.contains("<li class=\"error\" data-param=\"clientNameSMAL\">"));
		assertTrue(browser.body.contains("<li class=\"error\" data-param=\"notBeforeSkew\">"));
		assertTrue(browser.body.contains("name=\"notBeforeSkew\" value=\"ten\""));
		assertEquals(before, Host.stored("RemoteAuthentication/SAML").toString());
		// With LOCAL chosen, the same empty client name is accepted, so the SAML fields are
		// required only for the SAML implementations.
		submit(browser, "centralAuthImplementation", "LOCAL", "clientNameSMAL", "", "hasCertificateSAML", "true");
		assertTrue(browser.body.contains("<ul id=\"errors\"></ul>"));
		assertEquals("LOCAL", Host.stored("RemoteAuthentication").getProperty("centralAuthentication"));
	}

	@Test
	public void shibbolethWithoutTheJdkParserIsSavedWithAnError() throws Exception {
		String[] fields = {"centralAuthImplementation", "Shibboleth", "clientNameSMAL", "shib", "metadataSAML", metadata};
		System.clearProperty("javax.xml.parsers.DocumentBuilderFactory");
		// Without the parser property the Shibboleth choice is still saved, but an error naming
		// the property comes back.
		assertTrue(submit(new Host(), fields).body.contains("<li class=\"error\">Shibboleth Shibboleth needs the system property javax.xml.parsers.DocumentBuilderFactory"));
		assertEquals("Shibboleth", Host.stored("RemoteAuthentication").getProperty("centralAuthentication"));
		System.setProperty("javax.xml.parsers.DocumentBuilderFactory", XERCES);
		try {
			assertFalse(submit(new Host(), fields).body.contains("<li class=\"error\">"));
		} finally {
			// Cleared again even when the assertion fails, so later tests run without the
			// property.
			System.clearProperty("javax.xml.parsers.DocumentBuilderFactory");
		}
	}
}
