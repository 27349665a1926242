package pt.bratevex.dif.oauth.managers;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.oauth.remoteauth.AuthorizationData;

/**
 * Keeps the authorization codes and access tokens issued by the provider side, in memory. Every
 * method is synchronized on the class.
 */
public class AuthorizationManager {

	private static Map<String, AuthorizationData> authorizations = new HashMap<String, AuthorizationData>();

	/**
	 * Null unless the code is registered for that client. An expired record is still returned.
	 */
	public synchronized static AuthorizationData get(String code, String clientId) {
		AuthorizationData data = authorizations.get(code);
		return (data != null && data.getClientId().equals(clientId)) ? data : null;
	}

	public synchronized static boolean isValid(String code, String clientId) {
		AuthorizationData data = get(code, clientId);
		return data != null && !data.isExpired();
	}

	public synchronized static void register(String code, AuthorizationData data) {
		authorizations.put(code, data);
	}

	/**
	 * Drops the code, so it can be exchanged only once.
	 */
	public synchronized static void remove(String code) {
		authorizations.remove(code);
	}
}
