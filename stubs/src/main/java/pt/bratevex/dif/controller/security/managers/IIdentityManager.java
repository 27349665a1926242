// Stand-in for the DIF host framework: the user store.
package pt.bratevex.dif.controller.security.managers;

import java.util.List;

import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.security.IdentityManagerException;

public interface IIdentityManager {

	boolean userExists(String userID) throws IdentityManagerException;

	/** Null when there is no such user. */
	IDIFUser getUser(String userID) throws IdentityManagerException;

	void addUser(IDIFUser user) throws IdentityManagerException;

	boolean isReadOnly() throws IdentityManagerException;

	List<String> getManagedAttributes() throws IdentityManagerException;

	/** Host-internal: the user exists and the password matches. */
	boolean isIdentityValid(String userID, String password) throws IdentityManagerException;
}
