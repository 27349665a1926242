/*
 * Seeds the RemoteAuthentication settings before starting the host, then opens the configuration
 * stage with fresh browsers and checks the HTML it renders and the JSON its ajax endpoints return.
 * Grid calls name the grid in _ajax and edit rows with _rest insert, update or delete. The grid
 * test shows that these edits stay in the calling browser's session and leave the stored files
 * alone.
 */
package pt.bratevex.dif.presentation.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Host;

/**
 * The configuration stage opened on stored settings: the form, the mapping grids and the user attribute combo.
 */
public class CentralAuthenticationConfigurationTest {

	static final String STAGE = "page?stage=CentralAuthenticationConfiguration";

	@BeforeClass
	public static void start() throws Exception {
		Host.setting("RemoteAuthentication", "centralAuthentication=CAS");
		Host.setting("RemoteAuthentication/CAS", "allowRegistration=true");
		Host.setting("RemoteAuthentication/SAML", "name=sp\"<1>", "notBeforeSkew=700");
		Host.setting("RemoteAuthentication/SAML/Mappings", "mail=email", "tel=phone");
		Host.setting("RemoteAuthentication/SAML/MandatoryMappings", "affiliation=staff");
		Host.start();
	}

	@Test
	public void formIsFilledFromStoredSettings() throws Exception {
		String page = new Host().get(STAGE).body;
		List<String> options = new ArrayList<String>();
		Matcher m = Pattern.compile("<option value=\"([^\"]*)\"( selected)?>([^<]*)<").matcher(page);
		while (m.find())
			options.add(m.group(1) + (m.group(2) == null ? "" : "*") + ":" + m.group(3));
		assertEquals("[LOCAL:None (local authentication), CAS*:CAS, simpleSAMLphp:simpleSAMLphp, Shibboleth:Shibboleth]", options.toString());
		assertTrue(page.contains("name=\"clientNameSMAL\" value=\"sp&#034;&lt;1&gt;\""));
		assertTrue(page.contains("name=\"notBeforeSkew\" value=\"700\""));
		assertTrue(page.contains("name=\"allowRegistrationCAS\" value=\"true\" checked"));
		// allowChangePassword is not stored, so its checkbox renders unchecked.
		assertTrue(page.contains("name=\"allowChangePasswordCAS\" value=\"true\">"));
	}

	@Test
	public void gridEditsChangeTheSessionCopyOnly() throws Exception {
		Host browser = new Host();
		String grid = STAGE + "&_ajax=attributesMappingsSAML";
		// Two stored mappings; rows carry single-digit ids, and the first key may be mail or tel.
		assertTrue(browser.get(grid).body.matches("\\{\"total\":2,\"result\":\\[\\{\"id\":\\d,\"key\":\"(mail|tel)\",.*"));
		browser.get(grid + "&_rest=insert&key=uid&value=employeeNumber");
		browser.get(grid + "&_rest=update&id=0&key=mail2&value=department");
		// Splitting on "\"id\"" gives one piece more than the number of rows, so 3 means two rows
		// remain after insert, update and delete.
		assertEquals(3, browser.get(grid + "&_rest=delete&id=1").body.split("\"id\"").length);
		assertTrue(browser.body.contains("{\"id\":0,\"key\":\"mail2\",\"value\":\"department\"}"));
		// Ids are not renumbered after a delete: the inserted row keeps id 2 while id 1 is gone.
		assertTrue(browser.body.contains("{\"id\":2,\"key\":\"uid\",\"value\":\"employeeNumber\"}"));
		String mandatory = STAGE + "&_ajax=mandatoryAttributesMappingsSAML";
		browser.get(mandatory + "&_rest=insert&key=country&value=PT");
		assertEquals("{\"total\":2,\"result\":[{\"id\":0,\"key\":\"affiliation\",\"value\":\"staff\"},{\"id\":1,\"key\":\"country\",\"value\":\"PT\"}]}",
				browser.get(mandatory).body);
		// The stored file still holds the two original mappings, sorted here by the TreeMap.
		assertEquals("{mail=email, tel=phone}", new java.util.TreeMap<Object, Object>(Host.stored("RemoteAuthentication/SAML/Mappings")).toString());
		// A new browser's session starts again from the two stored rows.
		assertEquals(2, new Host().get(grid).body.split("\"id\"").length - 1);
	}

	@Test
	public void userAttributeComboListsManagedAttributes() throws Exception {
		// The combo pairs each attribute with itself, listed in alphabetical order.
		assertEquals("{\"result\":[{\"key\":\"department\",\"value\":\"department\"},{\"key\":\"employeeNumber\",\"value\":\"employeeNumber\"},"
				+ "{\"key\":\"phone\",\"value\":\"phone\"}]}", new Host().get(STAGE + "&_ajax=userAttributes").body);
	}
}
