/*
 * Logs users in through simpleSAMLphp central authentication against the host's SAML identity
 * provider. After start, that provider is configured with its metadata, the name and email
 * attributes, the mappings, a bulk attribute split on semicolons and one mandatory mapping.
 * toIdentityProvider starts a central login, checks the auto-posting form and submits fields to
 * the provider, returning its unposted answer. samlRequest decodes the form's SAMLRequest, and
 * logOut runs single logout. AutenticacaoGovTest reuses all three helpers.
 */
package pt.bratevex.dif.centralauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Host;

/**
 * simpleSAMLphp as the central authentication, against the SAML identity provider stand-in, with the user name
 * prefix, name, email, bulk and mandatory settings.
 */
public class SamlLoginTest {

	@BeforeClass
	public static void start() throws Exception {
		Host.setting("RemoteAuthentication", "centralAuthentication=simpleSAMLphp");
		Host.start();
		// Mappings send an identity provider attribute to a user attribute, and MandatoryMappings
		// require an attribute value. The message is what a login shows when that required value
		// is missing.
		Host.setting("RemoteAuthentication/SAML", "metadata=" + new Host().get("idp/metadata").body, "name=sp", "nameAttribute=displayName",
				"emailAttribute=mail", "bulkParameter=bulk", "bulkParameterSeparator=;", "invalidMissingMandatoryFieldValuesMessage=Staff only");
		Host.setting("RemoteAuthentication/SAML/Mappings", "dept=department", "tel=phone", "emp=employeeNumber");
		Host.setting("RemoteAuthentication/SAML/MandatoryMappings", "affiliation=staff");
	}

	/** Central login up to the identity provider's answer, which is left unposted. */
	static Host toIdentityProvider(String query, String... fields) throws Exception {
		Host browser = new Host().get("page?stage=difhomestage&loginparam=true" + query);
		assertTrue(browser.body.contains("action=\"" + Host.base + "idp/sso\""));
		// The redirect form must consist of exactly these two hidden fields, in this order.
		assertEquals("[SAMLRequest, RelayState]", Host.hidden(browser.body).keySet().toString());
		return browser.submit(fields);
	}

	static String samlRequest(Host browser) {
		return new String(Base64.getDecoder().decode(Host.hidden(browser.body).get("SAMLRequest")));
	}

	/** Logs out through the identity provider and tells whether the session came back logged out. */
	static boolean logOut(Host browser, String expected) throws Exception {
		browser.get("page?stage=difhomestage&logoutparam=true");
		assertTrue(samlRequest(browser).contains(expected));
		browser.submit();
		assertTrue(browser.location.endsWith("page?stage=difhomestage&logoutparam=true&slorequest=true"));
		// After the provider's logout answer, the host redirects back with slorequest=true, and
		// following that redirect must show the logged-out page.
		return browser.follow().body.contains("Not logged in");
	}

	@Test
	public void samlUserIsLoggedInAndLoggedOut() throws Exception {
		for (String user : new String[] {"alice", "bob"}) {
			Host browser = toIdentityProvider("", "user", user, "attributes", "affiliation=staff").submit();
			// Remote ids are stored with the saml__ prefix in front of the NameID.
			assertEquals("saml__" + user, Host.find("<span id=\"user\">([^<]*)<", browser.body));
			assertTrue(browser.body.contains(">simpleSAMLphp active=true changePassword=false recoverPassword=false registration=false<"));
			assertTrue(logOut(browser, ">" + user + "</saml2:NameID>"));
		}
	}

	@Test
	public void newUserTakesPrefixNameEmailMappingsBulkAndShortNick() throws Exception {
		String id = "an-user-with-a-name-of-forty-four-characters";
		// The bulk value splits on ; into name=value pairs. tel and emp land in their mapped
		// attributes, while x, which has no mapping, is not stored.
		toIdentityProvider("", "user", id, "attributes", "affiliation=staff\ndisplayName=Ann Lee\nmail=ann@x.org\ndept=Physics\nbulk=tel=123;emp=E7;x=y;fax=")
				.submit();
		Properties user = Host.stored("Users/saml__" + id);
		assertEquals("Ann Lee ann@x.org Physics 123 E7 null", user.getProperty("name") + " " + user.getProperty("email") + " "
				+ user.getProperty("attribute.department") + " " + user.getProperty("attribute.phone") + " "
				+ user.getProperty("attribute.employeeNumber") + " " + user.getProperty("attribute.x"));
		// The nick is the id cut to 45 characters: saml__ plus the 44-character id makes 50, so
		// the last five are dropped.
		assertEquals(("saml__" + id).substring(0, 45), user.getProperty("nick"));
	}

	@Test
	public void mandatoryMappingMissingOrDifferentShowsTheMessage() throws Exception {
		// A wrong affiliation value and a missing affiliation both refuse the login with the
		// configured message.
		for (String attributes : new String[] {"affiliation=student", "mail=c@x.org"}) {
			Host browser = toIdentityProvider("", "user", "carol", "attributes", attributes).submit();
			assertTrue(browser.body.contains("<li class=\"info\"> Staff only</li>"));
			assertNull(browser.user());
		}
	}

	@Test
	public void unsignedOrAlteredResponseIsRefused() throws Exception {
		// An unsigned answer must not log anyone in.
		assertNull(toIdentityProvider("", "user", "dave", "attributes", "affiliation=staff", "sign", "none").submit().user());
		Host browser = toIdentityProvider("", "user", "erin", "attributes", "affiliation=staff");
		Map<String, String> form = Host.hidden(browser.body);
		// Replacing the NameID text after signing must break the signature, so no session starts
		// and no record is created for the replaced name.
		String response = new String(Base64.getDecoder().decode(form.get("SAMLResponse"))).replace(">erin<", ">eve<");
		form.put("SAMLResponse", Base64.getEncoder().encodeToString(response.getBytes()));
		browser.post(Host.find("<form[^>]*action=\"([^\"]*)\"", browser.body), form);
		assertNull(browser.user());
		assertTrue(Host.stored("Users/saml__eve").isEmpty());
	}
}
