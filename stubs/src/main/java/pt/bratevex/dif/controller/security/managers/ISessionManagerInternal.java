// Stand-in for the DIF host framework: the session manager's log-in without a password check.
package pt.bratevex.dif.controller.security.managers;

import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.exception.security.AuthenticationManagerException;

public interface ISessionManagerInternal {

	IDIFSession logInNoPasswordValidation(String sessionID, String userID, String password) throws AuthenticationManagerException;
}
