/*
 * Declares the difadmin service entity for central authentication configuration, which has a name
 * but no explicit id.
 */
package pt.bratevex.dif.presentation.entities;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;

@ServiceDefinition(application="difadmin", name="Central Authentication Configuration Service")
public class CentralAuthenticationConfigurationService {

}
