package pt.bratevex.dif.oauth.remoteauth;

/**
 * An authorization code or access token issued by the provider side: the client and the user it
 * belongs to and when it was issued.
 */
public class AuthorizationData {

	/**
	 * How long a code or token stays valid, in seconds (reported as expires_in).
	 */
	public static final Long TIME_OUT = 3600L;

	private final String clientId;

	protected long creationTime = System.currentTimeMillis();

	private final String userId;

	public AuthorizationData(String clientId, String userId) {
		this.clientId = clientId;
		this.userId = userId;
	}

	public String getClientId() {
		return clientId;
	}

	public String getUserId() {
		return userId;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() - creationTime > TIME_OUT * 1000;
	}
}
