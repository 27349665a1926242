/*
 * Acts as the authorization endpoint. It accepts GET or POST and checks the client, requires
 * response_type "code", and checks that redirect_uri matches the client's registered callback. If
 * the framework session is logged in, it registers a generated code for the client and user and
 * redirects to redirect_uri with remote_callback=true and the code. This is the pair of parameters
 * the remote-auth callback reads. Otherwise it redirects to the login stage in popup mode,
 * carrying the original parameters.
 */
package pt.bratevex.dif.listeners;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pt.bratevex.dif.controller.http.HTTPControllerConfiguration;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.controller.security.managers.ISessionManager;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.oauth.managers.AuthorizationManager;
import pt.bratevex.dif.oauth.managers.ClientConfigs;
import pt.bratevex.dif.oauth.managers.ClientManager;
import pt.bratevex.dif.oauth.remoteauth.AuthorizationData;
import pt.bratevex.dif.oauth.remoteauth.utils.MD5Generator;
import pt.bratevex.dif.utils.http.HttpUtils;
import pt.bratevex.utils.common.StringUtils;

public class ProviderAuthorizationListener extends AbstractRESTfullHttpListener {

	private static final long		serialVersionUID	= 1L;

	/**
	 * Static, so one manager reference is shared by every instance. It is filled lazily on the
	 * first getSessionManager call.
	 */
	private static ISessionManager	sessionManager		= null;

	private ISessionManager getSessionManager() {
		if (sessionManager == null) {
			sessionManager = DIFIoCRegistry.getRegistry().getImplementation(ISessionManager.class);
		}
		return sessionManager;
	}

	@Override
	protected void processRequest(HttpServletRequest req, HttpServletResponse resp, RESTAction restAction) throws ServletException, IOException {

		try {
			String method = req.getMethod();
			String clientId = req.getParameter("client_id");
			String responseType = req.getParameter("response_type");
			String redirectUri = req.getParameter("redirect_uri");
			// Methods other than GET and POST end in the error redirect.
			if (!"GET".equals(method) && !"POST".equals(method)) {
				throw new ServletException("Method not correct.");
			}

			if (StringUtils.isBlank(clientId)) {
				throw new ServletException("Client Id must be defined!");
			}
			if (!ClientManager.clientExists(clientId)) {
				throw new ServletException("Invalid Client!");
			}

			if (StringUtils.isBlank(responseType)) {
				throw new ServletException("Response Type must be defined!");
			}
			if (!"code".equalsIgnoreCase(responseType)) {
				throw new ServletException("Response Type only supports 'code'!");
			}

			if (StringUtils.isBlank(redirectUri)) {
				throw new ServletException("Redirect URI must be defined!");
			}
			ClientConfigs configs = ClientManager.getConf(clientId);
			// Lowercasing and equalsIgnoreCase both mean that case differences never make the URI
			// invalid.
			if (!redirectUri.toLowerCase().equalsIgnoreCase(configs.getCallbackURL())) {
				throw new ServletException("Invalid Redirect URI !");
			}

			// req.getSession() creates an HTTP session if none exists, so a first-time visitor
			// gets a new id with no framework session behind it.
			IDIFSession session = this.getSessionManager().getSession(HttpUtils.buildSessionId(req.getSession()));

			if (session != null && session.isLogged()) {

				// generate Code
				MD5Generator generator = new MD5Generator();
				String code = generator.generateValue();

				// register the authorization
				AuthorizationData remoteAuthData = new AuthorizationData(clientId, session.getUser().getID());
				AuthorizationManager.register(code, remoteAuthData);

				// redirect back to the client with the authorization code
				String redirectURL = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "remote_callback=true&code=" + code;
				resp.sendRedirect(redirectURL);
			} else {
				// redirect to Login Stage Listener
				StringBuffer parameters = new StringBuffer();
				parameters.append("popup_mode=true&");
				parameters.append("remoteauth=true&");
				parameters.append("client_id=" + clientId + "&");
				parameters.append("response_type=" + responseType + "&");
				// redirect_uri is URL-encoded because it may carry its own "?" and "&". client_id
				// and response_type are appended as received.
				parameters.append("redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8"));
				// The result has the form
				// "<listener>?stage=LoginStage&popup_mode=true&remoteauth=true&client_id=…&response_type=…&redirect_uri=…".
				String url = HTTPControllerConfiguration.getInstance().getListenerName() + "?stage=LoginStage&" + parameters;
				resp.sendRedirect(url);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			// The stack trace is printed and the localized message, or "null", is URL-encoded into
			// errorText.
			resp.sendRedirect("internal/generalServletError.jsp?errorText=" + URLEncoder.encode(String.valueOf(e.getLocalizedMessage()), "UTF-8"));
		}
	}
}
