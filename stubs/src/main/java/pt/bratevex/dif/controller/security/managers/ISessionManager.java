// Stand-in for the DIF host framework: the sessions, kept in memory.
package pt.bratevex.dif.controller.security.managers;

import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.exception.security.AuthenticationManagerException;

public interface ISessionManager {

	/** The session with that id, created when absent. */
	IDIFSession createSession(String sessionID);

	/** Null when absent. */
	IDIFSession getSession(String sessionID);

	void update(IDIFSession session);

	/** Checks the password; throws when the credentials are wrong. */
	IDIFSession logIn(String sessionID, String userID, String password) throws AuthenticationManagerException;

	/** Host-internal: the session's user is removed (its attributes stay). */
	void logOut(String sessionID);
}
