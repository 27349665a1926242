/*
 * Holds the suffix that is joined to an authentication feature name to form its service id.
 */
package pt.bratevex.dif.presentation.entities;

public class AbstractCentralAuthentication {

	public static final String SERVICE_SUFFIX = "CentralAuthenticationService";
	
}
