// Stand-in for the DIF host framework: the HTTP dispatcher's authentication step (log-in with _user/_pass, log-out with logoutparam=true).
package pt.bratevex.dif.controller.http;

import java.util.List;

import com.google.inject.Inject;

import pt.bratevex.dif.controller.interceptors.IDIFInterceptorDispatcher;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.interfaces.IDIFDispatcher;
import pt.bratevex.dif.controller.interfaces.IDIFRequest;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.objects.ControllerExecutionStep;
import pt.bratevex.dif.controller.objects.DispatcherAuthenticationResult;
import pt.bratevex.dif.controller.security.managers.IAuthenticationManager;
import pt.bratevex.dif.controller.security.managers.IAuthorizationManager;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.managers.ISessionManager;
import pt.bratevex.dif.exception.controller.ControllerException;
import pt.bratevex.dif.exception.security.AuthenticationManagerException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.config.IConfigurations;

public class DispatcherHTTPImpl implements IDIFDispatcher {

	protected IIdentityManager theIdentityManager;

	protected ISessionManager theSessionManager;

	private IDIFContext context;

	@Inject
	public DispatcherHTTPImpl(IIdentityManager theIdentityManager, IAuthenticationManager theAuthenticationManager, IAuthorizationManager theAuthorizationManager,
			ISessionManager theSessionManager, IConfigurations theConfigurationsManager) {
		this.theIdentityManager = theIdentityManager;
		this.theSessionManager = theSessionManager;
	}

	public IDIFContext getContext() {
		return context;
	}

	/** Host-internal: the controller sets the request's context before performAuthentication. */
	public void setContext(IDIFContext context) {
		this.context = context;
	}

	public IIdentityManager getIdentityManager() {
		return theIdentityManager;
	}

	protected IDIFSession logIn(String userID, String password) throws AuthenticationManagerException {
		return theSessionManager.logIn(context.getSession().getSessionID(), userID, password);
	}

	protected boolean validateUserCredentials(String userID, String password) throws IdentityManagerException, ControllerException {
		return theIdentityManager.isIdentityValid(userID, password);
	}

	protected DispatcherAuthenticationResult performAuthentication() throws ControllerException {
		IDIFRequest request = context.getRequest();
		List<IDIFInterceptorDispatcher> interceptors = DIFIoCRegistry.getRegistry().getImplementations(IDIFInterceptorDispatcher.class);
		try {
			if (context.getSession().isLogged() && "true".equalsIgnoreCase(String.valueOf(request.getParameter("logoutparam")))) {
				for (IDIFInterceptorDispatcher interceptor : interceptors)
					interceptor.authenticationBeforeLogout(context);
				theSessionManager.logOut(context.getSession().getSessionID());
				for (IDIFInterceptorDispatcher interceptor : interceptors)
					interceptor.authenticationAfterLogout(context);
				return DispatcherAuthenticationResult.LOGOUT;
			}
			Object user = request.getParameter("_user"), password = request.getParameter("_pass");
			if (context.getSession().isLogged() || user == null || password == null)
				return DispatcherAuthenticationResult.NO_ACTION;
			for (IDIFInterceptorDispatcher interceptor : interceptors)
				interceptor.authenticationBeforeLogin(context);
			boolean valid = validateUserCredentials(user.toString(), password.toString());
			for (IDIFInterceptorDispatcher interceptor : interceptors)
				valid = interceptor.authenticationValidateUser(context, user.toString(), password.toString()) && valid;
			if (!valid) {
				context.addResultMessage("error", "Login", "Invalid user or password");
				return DispatcherAuthenticationResult.NO_ACTION;
			}
			context.setSession(logIn(user.toString(), password.toString()));
			for (IDIFInterceptorDispatcher interceptor : interceptors)
				interceptor.authenticationAfterLogin(context);
			return DispatcherAuthenticationResult.LOGIN;
		} catch (AuthenticationManagerException e) {
			context.addResultMessage("error", "Login", e.getMessage());
			return DispatcherAuthenticationResult.NO_ACTION;
		} catch (IdentityManagerException | ConfigurationException e) {
			throw new ControllerException(ControllerExecutionStep.DISPATCHER_AUTHENTICATION, e);
		}
	}
}
