// Stand-in for the DIF host framework: registrations read from the setting dif2/Registrations (services=, applications=; ids ignore case).
package pt.bratevex.dif.dem.managers.impl;

import pt.bratevex.dif.dem.managers.IRegistrationManager;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.config.FileConfigurations;

public class RegistrationManagerImpl implements IRegistrationManager {

	private static boolean listed(String key, String id) {
		try {
			for (String listed : new FileConfigurations().readConfiguration("dif2", "Registrations").getProperty(key, "").split(","))
				if (listed.trim().equalsIgnoreCase(id))
					return true;
			return false;
		} catch (ConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean isServiceRegistered(String serviceID) {
		return listed("services", serviceID);
	}

	public boolean isApplicationRegistered(String applicationID) {
		return listed("applications", applicationID);
	}
}
