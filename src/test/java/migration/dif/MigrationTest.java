/*
 * Checks that the migration rewrites the old CentralAuthencication=True flag under Controller/HTTP
 * into centralAuthentication=CAS under RemoteAuthentication. It also checks that Flyway's history
 * in the host's H2 database shows one applied migration, so a second migrate applies none.
 */
package migration.dif;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import com.googlecode.flyway.core.Flyway;

import stubs.Host;

/**
 * The old HTTP controller flag turns into CAS central authentication, once.
 */
public class MigrationTest {

	@BeforeClass
	public static void start() throws Exception {
		Host.setting("Controller/HTTP", "CentralAuthencication=True");
		Host.start();
	}

	@Test
	public void oldFlagBecomesCASOnce() throws Exception {
		assertEquals("CAS", Host.stored("RemoteAuthentication").getProperty("centralAuthentication"));

		Flyway flyway = new Flyway();
		flyway.setDataSource("jdbc:h2:file:" + Host.config.resolve("db").toAbsolutePath(), "sa", "");
		flyway.setLocations("migration.dif");
		assertEquals(1, flyway.info().applied().length);
		assertEquals(0, flyway.migrate());
	}
}
