/*
 * Lists the central-authentication implementations found in the IoC registry and reports the
 * feature on or off from the remote-auth configuration singleton.
 */
package pt.bratevex.dif.centralauth.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import pt.bratevex.dif.RemoteAuthConfigurations;
import pt.bratevex.dif.centralauth.interfaces.ICentralAuthentication;
import pt.bratevex.dif.controller.interfaces.IDIFFeature;
import pt.bratevex.dif.ioc.DIFIoCRegistry;

public class CentralAuthenticationFeature implements IDIFFeature {

	@Override
	public Map<String, String> getImplementations() {

		Map<String, String> result = new LinkedHashMap<String, String>();
		
		for (ICentralAuthentication impl : DIFIoCRegistry.getRegistry().getImplementations(ICentralAuthentication.class)) {
			// The name serves as both key and value, so implementations sharing a name collapse
			// into one entry, with the later one winning.
			result.put(impl.getName(), impl.getName());
		}

		return result;

	}

	@Override
	public boolean isActive() {
		return RemoteAuthConfigurations.getInstance().isCentralAuthenticationActive();
	}

}
