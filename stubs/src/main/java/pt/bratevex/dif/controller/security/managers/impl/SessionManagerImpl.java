// Stand-in for the DIF host framework: the session manager; sessions live in one static in-memory store.
package pt.bratevex.dif.controller.security.managers.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.objects.DIFUserInSession;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.managers.ISessionManager;
import pt.bratevex.dif.controller.security.managers.ISessionManagerInternal;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.security.AuthenticationManagerException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;

public class SessionManagerImpl implements ISessionManager, ISessionManagerInternal {

	private static final Map<String, IDIFSession> SESSIONS = new ConcurrentHashMap<String, IDIFSession>();

	private static IIdentityManager identityManager() {
		return DIFIoCRegistry.getRegistry().getImplementation(IIdentityManager.class);
	}

	public IDIFSession createSession(String sessionID) {
		return SESSIONS.computeIfAbsent(sessionID, DIFSessionImpl::new);
	}

	public IDIFSession getSession(String sessionID) {
		return SESSIONS.get(sessionID);
	}

	public void update(IDIFSession session) {
		SESSIONS.put(session.getSessionID(), session);
	}

	public IDIFSession logIn(String sessionID, String userID, String password) throws AuthenticationManagerException {
		try {
			if (!identityManager().isIdentityValid(userID, password))
				throw new AuthenticationManagerException("Invalid user or password");
		} catch (IdentityManagerException e) {
			throw new AuthenticationManagerException("Cannot check the password of " + userID, e);
		}
		return logInNoPasswordValidation(sessionID, userID, password);
	}

	public IDIFSession logInNoPasswordValidation(String sessionID, String userID, String password) throws AuthenticationManagerException {
		IDIFUser user;
		try {
			user = identityManager().getUser(userID);
		} catch (IdentityManagerException e) {
			throw new AuthenticationManagerException("Cannot read user " + userID, e);
		}
		if (user == null)
			throw new AuthenticationManagerException("Unknown user " + userID);
		IDIFSession session = createSession(sessionID);
		session.setUser(new DIFUserInSession(user, password));
		return session;
	}

	public void logOut(String sessionID) {
		IDIFSession session = getSession(sessionID);
		if (session != null)
			session.setUser(null);
	}
}
