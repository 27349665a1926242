/*
 * Serves the login popup for a remote authentication provider chosen by the "provider" request
 * parameter, which is resolved from the IoC registry as an alternative authentication feature. A
 * request with authorization_url=true gets the provider's authorization URL back as plain text. A
 * request with remote_callback=true and a non-blank code has that code turned into remote user
 * data, gets a local user created when none exists under that id, and places the user in a newly
 * created DIF session; an HTML page then reloads the opener window and closes the popup. A missing
 * or inactive provider yields status 400, and any exception is logged and answered with a redirect
 * to the general error page.
 */
package pt.bratevex.dif.oauth.listeners;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.RandomStringUtils;

import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.objects.DIFUserInSession;
import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.managers.ISessionManager;
import pt.bratevex.dif.controller.security.objects.DIFUserImpl;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.InternalFrameworkException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.features.IDIFFeatureAlternativeAuthentication;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.listeners.AbstractRESTfullHttpListener;
import pt.bratevex.dif.oauth.remoteauth.IRemoteAuthProvider;
import pt.bratevex.dif.oauth.remoteauth.RemoteUserData;
import pt.bratevex.dif.utils.http.HttpUtils;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.utils.logging.IErrorLogManager;
import pt.bratevex.utils.common.StringUtils;

/**
 * This Listener is called by the authentication popup and is responsible for making all 
 * the necessary authentication steps with a remote authentication provider.
 * 1) When asked for the authorization URL, it returns the provider Authorization URL.
 * 2) On the provider callback, it processes the authorization code, creates the user 
 *    in case he doesn't exist and authenticates him.
 */
public class ClientRemoteAuthListener extends AbstractRESTfullHttpListener {

	private static final long				serialVersionUID	= 2470158169874543432L;

	/**
	 * Managers are resolved from the IoC registry once per listener instance and are shared by
	 * authenticate, createUserIfDontExists and processRequest.
	 */
	private final IIdentityManager			identityManager		= DIFIoCRegistry.getRegistry().getImplementation(IIdentityManager.class);

	private final ISessionManager			sessionManager		= DIFIoCRegistry.getRegistry().getImplementation(ISessionManager.class);

	private IErrorLogManager	errorLog			= DIFIoCRegistry.getRegistry().getImplementation(IErrorLogManager.class);

	/**
	 * Authenticate the user based on the given user name and remoteAuthProvider
	 * 
	 * @param httpSession
	 * @param username
	 * @param authProvider
	 * @throws ServletException
	 */
	private void authenticate(HttpSession httpSession, String username, IRemoteAuthProvider authProvider) throws ServletException {
		// The DIF session id is built from the HTTP session, so the session created here is tied
		// to the container session of the callback request.
		IDIFSession session = sessionManager.createSession(HttpUtils.buildSessionId(httpSession));
		try {
			IDIFUser loggedUser = identityManager.getUser(username);
			// An unknown user leaves the session without a user and without provider attributes,
			// and the session is not updated.
			if (loggedUser != null) {
				session.setUser(new DIFUserInSession(loggedUser, null));
				// Exactly one of two attributes is stored: the provider name when the provider has
				// no logout URL, otherwise the logout URL itself.
				if (StringUtils.isBlank(authProvider.getLogoutURL())) {
					session.addAttribute("remote_authentication_provider_login", authProvider.getName());
				} else {
					session.addAttribute("REMOTE_AUTHENTICATION_PROVIDER_LOGOUT_URL", authProvider.getLogoutURL());
				}
				sessionManager.update(session);
			}
			DIFLogger.getLogger().debug("User authenticated: " + username);
		} catch (IdentityManagerException e) {
			throw new ServletException("Problem getting the user from identity manager", e);
		}
	}

	/**
	 * Create the user if he doesn't exists, based on remoteUserData
	 * 
	 * @param remoteUserData
	 * @param authProvider
	 * @throws ServletException
	 */
	private void createUserIfDontExists(RemoteUserData remoteUserData, IRemoteAuthProvider authProvider) throws ServletException {
		try {
			if (!identityManager.userExists(remoteUserData.getUserId())) {
				IDIFUser newUser = new DIFUserImpl();
				newUser.setID(remoteUserData.getUserId());
				// The password is a random 15-character alphanumeric string; nothing from the
				// remote data feeds it.
				newUser.setPassword(RandomStringUtils.randomAlphanumeric(15));
				newUser.setProfileID(remoteUserData.getProfileId());
				String mail = remoteUserData.getEmail();
				// A blank email or name is replaced by a single space before being set, and the
				// nick always repeats the user id.
				if (StringUtils.isBlank(remoteUserData.getEmail())) {
					mail = " ";
				}
				newUser.setEmail(mail);
				String name = remoteUserData.getName();
				if (StringUtils.isBlank(name)) {
					name = " ";
				}
				newUser.setName(name);
				newUser.setNick(remoteUserData.getUserId());
				identityManager.addUser(newUser);
				newUser.setAttributes(remoteUserData.getUserAttributes());
				DIFLogger.getLogger().debug("User created: " + remoteUserData.getUserId());

				// The provider's hook runs only for users created in this call, after addUser has
				// succeeded.
				authProvider.doAfterUserCreation(newUser);
			}
		} catch (IdentityManagerException e) {
			throw new ServletException("Problem creating the user ", e);
		} catch (InternalFrameworkException e1) {
			throw new ServletException("Problem creating the user ", e1);
		}
	}

	@Override
	protected void processRequest(HttpServletRequest req, HttpServletResponse resp, RESTAction restAction) throws ServletException, IOException {

		try {
			String provider = req.getParameter("provider");
			DIFLogger.getLogger().debug("RemoteAuthProvider: " + provider);
			IRemoteAuthProvider authProvider = (IRemoteAuthProvider) DIFIoCRegistry.getRegistry().getImplementation(
			    IDIFFeatureAlternativeAuthentication.class, provider);
			if ((authProvider != null) && authProvider.isActive()) {
				authProvider.initializer(req);
				String authorizationurl = req.getParameter("authorization_url");
				String oauth_callback = req.getParameter("remote_callback");
				String code = req.getParameter("code");
				// Boolean.TRUE.toString() is "true" and the check ignores case, so "TRUE" also
				// selects this branch; when both flags are true, the authorization URL branch wins
				// because it is tested first.
				if (Boolean.TRUE.toString().equalsIgnoreCase(authorizationurl)) {
					// Get The Authorization URL from the provider
					String authorizationUrl = authProvider.getAuthorizationUrl();
					DIFLogger.getLogger().debug("Authorization Url: " + authorizationUrl);
					// Return the Provider Authorization URL back to the caller
					PrintWriter writer = resp.getWriter();
					writer.print(authorizationUrl);
					writer.flush();
					writer.close();
					resp.flushBuffer();
				} else if (Boolean.TRUE.toString().equalsIgnoreCase(oauth_callback) && StringUtils.isNotBlank(code)) {
					DIFLogger.getLogger().debug("Process Callback: " + code);
					RemoteUserData remoteUserData = authProvider.processCallback(code);
					DIFLogger.getLogger().debug("Remote User Data: " + remoteUserData);
					DIFLogger.getLogger().debug("Start user creation");
					createUserIfDontExists(remoteUserData, authProvider);
					DIFLogger.getLogger().debug("Start user authentication");
					// The same user id used for creation is passed here, so a user just created in
					// the previous step is found by authenticate.
					authenticate(req.getSession(), remoteUserData.getUserId(), authProvider);

					PrintWriter writer = resp.getWriter();
					writer.append("<html>");
					// The script replaces the first 'logoutparam=true' and the first '#' in the
					// opener's URL before reassigning it; for example, page?logoutparam=true#
					// becomes page?, and then the popup closes.
					writer
					    .append("<body onLoad=\"window.opener.location = window.opener.location.href.replace('logoutparam=true','').replace('#',''); window.close();\">");
					writer.append("Loading please wait...");
					writer.append("</body>");
					writer.append("</html>");
					writer.flush();
					writer.close();
					resp.flushBuffer();
				}
			} else {
				resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			}
		} catch (Exception e) {
			errorLog.logError("Client Remote Auth listener", "Process Request", e);
			// String.valueOf turns a null exception message into the text "null", so URLEncoder
			// never receives null; the redirect path is relative to the request URL.
			resp.sendRedirect("internal/generalServletError.jsp?errorText=" + URLEncoder.encode(String.valueOf(e.getLocalizedMessage()), "UTF-8"));
		}
	}
}
