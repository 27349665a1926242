/*
 * Declares the registrable Shibboleth central-authentication service in difadmin, whose id is
 * Shibboleth followed by the shared SERVICE_SUFFIX.
 */
package pt.bratevex.dif.presentation.entities;

import pt.bratevex.dif.dem.annotations.Registrable;
import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;

@ServiceDefinition(application="difadmin", id="ShibbolethCentralAuthenticationService", name="Shibboleth Service Central Authentication")
@Registrable
public class ShibbolethCentralAuthenticationService extends AbstractCentralAuthentication {

}
