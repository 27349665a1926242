/*
 * Chooses per login call between the inherited password-checked login and a login without password
 * validation, based on the remote authentication configuration.
 */
package pt.bratevex.dif.centralauth.controller.security.managers.impl;

import com.newrelic.api.agent.Trace;

import pt.bratevex.dif.RemoteAuthConfigurations;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.security.managers.impl.SessionManagerImpl;
import pt.bratevex.dif.exception.security.AuthenticationManagerException;

public class CentralAuthenticationSessionManagerImpl extends SessionManagerImpl {

	@Trace(
		dispatcher = true, metricName = "DIF:SessionManager"
	)
	@Override
	public IDIFSession logIn(String sessionID, String userID, String password) throws AuthenticationManagerException {
		// With central authentication active the local password check is skipped
		if (RemoteAuthConfigurations.getInstance().isCentralAuthenticationActive()) {
			// The setting is read on every call, so a change applies from the next login onward.
			return logInNoPasswordValidation(sessionID, userID, password);
		} else {
			// Otherwise the base manager's login runs unchanged.
			return super.logIn(sessionID, userID, password);
		}
	}

}
