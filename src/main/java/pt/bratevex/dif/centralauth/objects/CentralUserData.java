package pt.bratevex.dif.centralauth.objects;

/**
 * General model for user data that needs to be returned by a central
 * authentication interceptor
 */
public class CentralUserData {

	private String username;

	/**
	 * Class constructor
	 * 
	 * @param username
	 *            The username provided by the central authentication
	 */
	public CentralUserData(String username) {
		this.username = username;
	}

	/**
	 * Get the user username as provided by the central authentication
	 * 
	 * @return the username
	 */
	public String getUsername() {
		return this.username;
	}
}
