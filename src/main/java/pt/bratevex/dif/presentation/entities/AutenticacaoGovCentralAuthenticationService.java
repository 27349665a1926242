/*
 * Declares the AutenticacaoGov central-authentication service entity, placed in the
 * AutoGovISApplication application rather than difadmin and without a Registrable annotation.
 */
package pt.bratevex.dif.presentation.entities;

import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;

@ServiceDefinition(application="AutoGovISApplication", id="AutenticacaoGovCentralAuthenticationService", name="AutenticacaoGov Service Central Authentication")
public class AutenticacaoGovCentralAuthenticationService extends AbstractCentralAuthentication {

}
