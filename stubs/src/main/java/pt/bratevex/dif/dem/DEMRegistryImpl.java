// Stand-in for the DIF host framework: the entity registry's services and applications (never null; isRegistered tells).
package pt.bratevex.dif.dem;

import pt.bratevex.dif.dem.interfaces.IApplication;
import pt.bratevex.dif.dem.interfaces.IService;
import pt.bratevex.dif.dem.managers.IRegistrationManager;
import pt.bratevex.dif.ioc.DIFIoCRegistry;

public class DEMRegistryImpl {

	private static final DEMRegistryImpl REGISTRY = new DEMRegistryImpl();

	public static DEMRegistryImpl getRegistry() {
		return REGISTRY;
	}

	private static IRegistrationManager manager() {
		return DIFIoCRegistry.getRegistry().getImplementation(IRegistrationManager.class);
	}

	public IService getService(String serviceID) {
		boolean registered = manager().isServiceRegistered(serviceID);
		return () -> registered;
	}

	public IApplication getApplication(String applicationID) {
		boolean registered = manager().isApplicationRegistered(applicationID);
		return () -> registered;
	}
}
