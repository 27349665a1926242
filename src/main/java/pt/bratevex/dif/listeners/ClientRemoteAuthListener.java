/*
 * Runs a two-step login through a remote auth provider chosen by the "provider" request parameter
 * and looked up in the IoC registry. A request with authorization_url=true gets the provider's
 * authorization URL back as plain text. A later callback with remote_callback=true and a non-blank
 * code is exchanged by the provider for user data. That data creates a local user if the id is
 * unknown, the user is bound to a new framework session, and the response is an HTML page that
 * reloads the opener window and closes the popup. Any exception in the flow becomes a redirect to
 * the general error page.
 */
package pt.bratevex.dif.listeners;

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
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.oauth.remoteauth.IRemoteAuthProvider;
import pt.bratevex.dif.oauth.remoteauth.RemoteUserData;
import pt.bratevex.dif.utils.http.HttpUtils;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.common.StringUtils;

/**
 * Needed to interact with oauth providers, this isn't a standard oauth provider
 */
public class ClientRemoteAuthListener extends AbstractRESTfullHttpListener {

	private static final long				serialVersionUID	= 2470158169874543432L;

	/**
	 * Both managers are resolved from the IoC registry once per listener instance, when it is
	 * constructed, and reused across requests.
	 */
	private final IIdentityManager	identityManager		= DIFIoCRegistry.getRegistry().getImplementation(IIdentityManager.class);
	private final ISessionManager		sessionManager		= DIFIoCRegistry.getRegistry().getImplementation(ISessionManager.class);

	/**
	 * Creates a fresh framework session keyed by the HTTP session id. Only if the identity manager
	 * finds the user does it attach that user and record the provider name. If the user is not
	 * found, the session is left without a user.
	 */
	private void authenticate(HttpSession httpSession, String username, String provider) throws ServletException {

		// Start empty session
		IDIFSession session = sessionManager.createSession(HttpUtils.buildSessionId(httpSession));

		try {

			IDIFUser loggedUser = identityManager.getUser(username);
			if (loggedUser != null) {

				session.setUser(new DIFUserInSession(loggedUser, null));
				// Register the remote provider id
				session.addAttribute("remote_authentication_provider_login", provider);
				// update runs after the user and attribute are set, so the change that is
				// persisted carries both.
				sessionManager.update(session);
			}
			DIFLogger.getLogger().debug("User authenticated: " + username);
		} catch (IdentityManagerException e) {
			// Wrapping in ServletException lets processRequest's catch handle it like any other
			// failure, by redirecting to the error page.
			throw new ServletException("Problem getting the user from identity manager", e);
		}
	}

	/**
	 * Does nothing when the remote user id already exists, so repeated logins reuse the local
	 * account. Otherwise it builds a user whose id also serves as its nick, with a 15-character
	 * random alphanumeric password.
	 */
	private void createUserIfDontExists(RemoteUserData remoteUserData, IRemoteAuthProvider authProvider) throws ServletException {

		try {

			if (!identityManager.userExists(remoteUserData.getUserId())) {

				IDIFUser newUser = new DIFUserImpl();
				newUser.setID(remoteUserData.getUserId());
				newUser.setPassword(RandomStringUtils.randomAlphanumeric(15));
				newUser.setProfileID(remoteUserData.getProfileId());
				String mail = remoteUserData.getEmail();
				// Blank email or name are replaced by a single space, so the new user never gets a
				// null or empty value for these fields.
				if (StringUtils.isBlank(remoteUserData.getEmail())) {
					// Some providers can block access to email
					mail = " ";
				}
				newUser.setEmail(mail);
				String name = remoteUserData.getName();
				if (StringUtils.isBlank(name)) {
					// Some providers can block access to name
					name = " ";
				}
				newUser.setName(name);
				newUser.setNick(remoteUserData.getUserId());

				identityManager.addUser(newUser);
				newUser.setAttributes(remoteUserData.getUserAttributes());

				DIFLogger.getLogger().debug("User created: " + remoteUserData.getUserId());

				// The provider hook runs only for newly created users and only after addUser
				// returned without throwing.
				authProvider.doAfterUserCreation(newUser);
			}
		} catch (IdentityManagerException e) {
			throw new ServletException("Problem creating the user ", e);
		} catch (InternalFrameworkException e) {
			throw new ServletException("Problem creating the user ", e);
		}

	}

	/**
	 * Dispatches on request parameters. If both authorization_url and remote_callback are "true",
	 * the first branch wins. If neither matches, nothing is written and the default status is
	 * sent.
	 */
	@Override
	protected void processRequest(HttpServletRequest req, HttpServletResponse resp, RESTAction restAction) throws ServletException, IOException {
		try {
			String provider = req.getParameter("provider");
			DIFLogger.getLogger().debug("RemoteAuthProvider: " + provider);
			IRemoteAuthProvider authProvider = DIFIoCRegistry.getRegistry().getImplementation(IRemoteAuthProvider.class, provider);
			// An unknown or inactive provider gets a 400 status with an empty body.
			if (authProvider != null && authProvider.isActive()) {
				// The provider receives the request before either branch calls it.
				authProvider.initializer(req);
				String authorizationurl = req.getParameter("authorization_url");
				String oauth_callback = req.getParameter("remote_callback");
				String code = req.getParameter("code");
				// The match ignores case, so "TRUE" or "True" also selects this branch.
				if (Boolean.TRUE.toString().equalsIgnoreCase(authorizationurl)) {

					String authorizationUrl = authProvider.getAuthorizationUrl();
					DIFLogger.getLogger().debug("Authorization Url: " + authorizationUrl);
					PrintWriter writer = resp.getWriter();
					writer.print(authorizationUrl);
					writer.flush();
					writer.close();
					// flushBuffer commits the response so the URL text is sent at once.
					resp.flushBuffer();

				} else if (Boolean.TRUE.toString().equalsIgnoreCase(oauth_callback) && StringUtils.isNotBlank(code)) {
					DIFLogger.getLogger().debug("Process Callback: " + code);
					RemoteUserData remoteUserData = authProvider.processCallback(code);

					DIFLogger.getLogger().debug("Remote User Data: " + remoteUserData);

					DIFLogger.getLogger().debug("Start user creation");
					// Create user if doesn't exists
					createUserIfDontExists(remoteUserData, authProvider);

					DIFLogger.getLogger().debug("Start user authentication");
					// Authenticate the user
					authenticate(req.getSession(), remoteUserData.getUserId(), provider);

					// Update the opener window so the new user is loaded, then close the popup
					PrintWriter writer = resp.getWriter();
					writer.append("<html>");
					// The opener's URL has "logoutparam=true" and "#" removed before it is
					// reloaded. For example, "page?logoutparam=true#" becomes "page?". Then the
					// popup closes itself.
					writer.append("<body onLoad=\"window.opener.location = window.opener.location.href.replace('logoutparam=true','').replace('#',''); window.close();\">");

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
		}
		catch (Exception e) {
			e.printStackTrace();
			// String.valueOf turns a null message into "null" before URL-encoding it into the
			// errorText query parameter.
			resp.sendRedirect("internal/generalServletError.jsp?errorText=" + URLEncoder.encode(String.valueOf(e.getLocalizedMessage()), "UTF-8"));
		}
	}

}
