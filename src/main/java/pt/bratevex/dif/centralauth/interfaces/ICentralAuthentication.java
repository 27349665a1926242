package pt.bratevex.dif.centralauth.interfaces;

import pt.bratevex.dif.centralauth.objects.CentralUserData;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.objects.DIFRedirect;
import pt.bratevex.dif.features.IDIFFeature;
import pt.bratevex.dif.features.IDIFFeatureBaseAuthentication;

/**
 * Interface that abstract all authentication features (Central Authentication)
 */
public interface ICentralAuthentication extends IDIFFeature, IDIFFeatureBaseAuthentication {

	/**
	 * This method is used to do some cleanup on the session and whenever a user
	 * logs out of the application.
	 * 
	 * @param difContext
	 *            The current active DIF context
	 */
	public void cleanUp(IDIFContext difContext);

	/**
	 * General method to retrieve user data, this method is invoked after the
	 * user authentication has been completed with success.
	 * 
	 * @param difContext
	 *            The current active DIF context
	 * 
	 * @return An object containing basic user data
	 */
	public CentralUserData getUserData(IDIFContext difContext);

	/**
	 * General method to return instruction to DIF to redirect a user to the
	 * authentication mechanism to authenticate/validate a user
	 * 
	 * @param difContext
	 *            The current active DIF context
	 * 
	 * @return An object containing redirect instructions to the authentication
	 *         mechanism
	 */
	public DIFRedirect getRedirectLogin(IDIFContext difContext);

	/**
	 * General method for the logout process to the authentication mechanism
	 * 
	 * @param difContext
	 *            The current active DIF context
	 * 
	 * @return An object containing redirect instructions to the authentication
	 *         mechanism
	 */
	public DIFRedirect getRedirectLogout(IDIFContext difContext);

	/**
	 * Get the authentication mechanism name
	 * 
	 * @return the authentication mechanism name
	 */
	@Override
	public String getName();

	/**
	 * Checks if an authentication mechanism supports Single Log Out
	 * 
	 * @param difContext
	 *            The current active DIF context
	 * 
	 * @return true if the authentication mechanism supports Single Log Out,
	 *         false otherwise
	 */
	public boolean supportSingleLogout(IDIFContext difContext);
}
