/*
 * Flyway JDBC migration for version 2.2.3 that carries an old boolean flag from the HTTP
 * controller settings over into the remote authentication settings. It does nothing with the
 * connection it is given. Instead it reads and writes through the configuration service taken from
 * the IoC registry: it reads the old properties, and when the flag is true it sets central
 * authentication to CAS and writes the configuration back.
 */
package migration.dif;

import com.googlecode.flyway.core.api.MigrationVersion;
import com.googlecode.flyway.core.api.migration.jdbc.JdbcMigration;

import java.sql.Connection;
import java.util.Properties;

import pt.bratevex.dif.RemoteAuthConfigurations;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.IConfigurations;

public class V2_2_3__migrateCentralAuthenticationParameters implements JdbcMigration{

    public String getDescription() {
        return "Migrate Central Authentication Parameters ";
    }

    public MigrationVersion getVersion() {
        return MigrationVersion.fromVersion("2.2.3");
    }

    @Override
    public void migrate(Connection connection) throws Exception {
        IConfigurations config = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class);

        Properties propsHTTPController = config.readConfiguration("dif2", "Controller/HTTP");
        Object oldCentralAuthencication = propsHTTPController.get("CentralAuthencication");
        // The stored value may be any object, and its text is compared with "true" ignoring case,
        // so "TRUE" also counts; a missing key or any other value leaves the configuration
        // unchanged.
        if ((oldCentralAuthencication != null) && Boolean.TRUE.toString().equalsIgnoreCase(oldCentralAuthencication.toString())) {
            RemoteAuthConfigurations remoteAuthConfigurations = RemoteAuthConfigurations.getInstance();
            remoteAuthConfigurations.setCentralAuthentication("CAS");
            // The whole RemoteAuthConfigurations object is written, so values it already holds are
            // saved along with the new CAS setting.
            config.writeConfiguration(remoteAuthConfigurations);
        }

    }

}
