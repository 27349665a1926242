// Stand-in for the DIF host framework: which services and applications are registered (ids ignore case).
package pt.bratevex.dif.dem.managers;

public interface IRegistrationManager {

	boolean isServiceRegistered(String serviceID);

	/** Host-internal. */
	boolean isApplicationRegistered(String applicationID);
}
