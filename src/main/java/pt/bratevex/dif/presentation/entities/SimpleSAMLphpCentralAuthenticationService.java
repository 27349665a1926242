/*
 * Declares the registrable SimpleSAMLphp central-authentication service in difadmin, whose id is
 * SimpleSAMLphp followed by the shared SERVICE_SUFFIX.
 */
package pt.bratevex.dif.presentation.entities;

import pt.bratevex.dif.dem.annotations.Registrable;
import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;

@ServiceDefinition(application="difadmin", id="SimpleSAMLphpCentralAuthenticationService", name="SimpleSAMLphp Service Central Authentication")
@Registrable
public class SimpleSAMLphpCentralAuthenticationService extends AbstractCentralAuthentication {

}
