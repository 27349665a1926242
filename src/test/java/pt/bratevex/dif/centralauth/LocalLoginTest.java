/*
 * Runs local logins with central authentication turned off and with password recovery and
 * registration disabled. It also checks the account options the home page prints for each
 * authentication kind. The CentralAuthencication=no value is also the input for
 * migrationLeavesOtherValuesAlone, which expects no centralAuthentication key to be stored.
 */
package pt.bratevex.dif.centralauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Host;

/**
 * Local login through the host's login stage, and the account options the home stage shows.
 */
public class LocalLoginTest {

	@BeforeClass
	public static void start() throws Exception {
		Host.setting("LocalAuthentication", "allowRecoverPassword=false");
		Host.setting("Controller/HTTP", "registrationActive=false", "CentralAuthencication=no");
		Host.start();
	}

	@Test
	public void loginAndLogout() throws Exception {
		Host browser = new Host();
		// Posts the credentials straight to the stage without loading the login form first.
		browser.post("page", "stage", "difhomestage", "_user", "jsmith", "_pass", "jsmith1");
		assertEquals("jsmith", Host.find("<span id=\"user\">([^<]*)<", browser.body));
		browser.get("page?stage=difhomestage&logoutparam=true");
		assertNull(browser.user());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		Host browser = new Host();
		browser.post("page", "stage", "difhomestage", "_user", "admin", "_pass", "nimda");
		assertTrue(browser.body.contains("<li class=\"error\">"));
		assertNull(browser.user());
	}

	@Test
	public void homeStageShowsAccountOptions() throws Exception {
		String home = new Host().get("page").body;
		// LOCAL stays active with password change on, while the two settings set to false above
		// show as false.
		assertTrue(home.contains(">LOCAL active=true changePassword=true recoverPassword=false registration=false<"));
		assertTrue(home.contains(">CAS active=false changePassword=false recoverPassword=false registration=false<"));
	}

	@Test
	public void migrationLeavesOtherValuesAlone() throws Exception {
		// Only the value True is rewritten to CAS; no leaves RemoteAuthentication without the key.
		assertFalse(Host.stored("RemoteAuthentication").containsKey("centralAuthentication"));
	}
}
