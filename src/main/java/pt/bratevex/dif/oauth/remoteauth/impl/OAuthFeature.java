/*
 * Maps each active remote-auth provider in the IoC registry from its id to its name; the feature
 * itself always reports active.
 */
package pt.bratevex.dif.oauth.remoteauth.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFFeature;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.oauth.remoteauth.IRemoteAuthProvider;

public class OAuthFeature implements IDIFFeature {

	@Override
	public Map<String, String> getImplementations() {

		Map<String, String> result = new LinkedHashMap<String, String>();
		
		for( IRemoteAuthProvider impl : DIFIoCRegistry.getRegistry().getImplementations(IRemoteAuthProvider.class) ) {
			
			// Inactive providers are skipped, so the map may be empty while the feature still
			// reports active.
			if( impl.isActive() ) {
				
				result.put(impl.getId(), impl.getName() );
				
			}
			
			
		}

		return result;

	}

	@Override
	public boolean isActive() {
		return true;
	}

}
