/*
 * Declares the registrable CAS central-authentication service in difadmin, whose id is CAS
 * followed by the shared SERVICE_SUFFIX.
 */
package pt.bratevex.dif.presentation.entities;

import pt.bratevex.dif.dem.annotations.Registrable;
import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;

@ServiceDefinition(application="difadmin", id="CASCentralAuthenticationService", name="CAS Central Authentication")
@Registrable
public class CASCentralAuthenticationService extends AbstractCentralAuthentication {

}
