/*
 * Checks whether an OAuth client is configured and whether a given secret matches it. Per-client
 * settings are read once from the configuration repository and cached in a static map. Every
 * public method locks the class and goes through getClient, which loads an identifier on first
 * use.
 */
package pt.bratevex.dif.oauth.managers;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.config.IConfigurations;

public class ClientManager {
	/**
	 * Entries are added here but never removed, so later repository changes for a cached
	 * identifier are not seen.
	 */
	private static Map<String, ClientConfigs> clients = new HashMap<String, ClientConfigs>();
	private static IConfigurations configurations;
	public static final String REPOSITORY_CONFIG_ID = "dif2";
	public static final String REPOSITORY_SECTION_ID = "RemoteAuthentication/Provider";

	public synchronized static boolean clientExists(String clientIdentifier) throws ConfigurationException {
		ClientConfigs conf = getClient(clientIdentifier);
		// A client exists only when its stored name is non-blank and equals the identifier
		// exactly, case included.
		return (StringUtils.isNotBlank(conf.getName()) && conf.getName().equals(clientIdentifier));
	}

	private synchronized static ClientConfigs getClient(String clientIdentifier) throws ConfigurationException {
		if (!clients.containsKey(clientIdentifier)) {
			// For identifier "abc" this reads section RemoteAuthentication/Provider/abc of config
			// dif2; the result is cached whatever it holds.
			ClientConfigs configs = getConfigurations().readConfiguration(REPOSITORY_CONFIG_ID, REPOSITORY_SECTION_ID+"/"+clientIdentifier, ClientConfigs.class);
			clients.put(clientIdentifier, configs);
		}

		return clients.get(clientIdentifier);
	}

	public synchronized static ClientConfigs getConf(String clientIdentifier) throws ConfigurationException {
		ClientConfigs result = null;
		if (clientExists(clientIdentifier)) {
			result = clients.get(clientIdentifier);
		}
		return result;
	}

	private static IConfigurations getConfigurations() {
		// This method is not synchronized itself, but its only caller, getClient, already holds
		// the class lock.
		if (configurations == null) {
			configurations = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class);
		}
		return configurations;
	}

	public synchronized static boolean isValid(String clientIdentifier, String secret) throws ConfigurationException {
		ClientConfigs conf = getClient(clientIdentifier);
		return (StringUtils.isNotBlank(conf.getSecret()) && conf.getSecret().equals(secret));
	}
}
