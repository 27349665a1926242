/*
 * Acts as the token endpoint: it exchanges a one-time authorization code for an access token. It
 * checks the request parameters in a fixed order, then the client credentials and registered
 * callback URL, then that the code belongs to this client. It removes the code, registers a newly
 * generated token for the same client and user, and returns access_token, refresh_token and
 * expires_in as JSON. Any failure redirects to the error page instead of returning a JSON error.
 */
package pt.bratevex.dif.listeners;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pt.bratevex.dif.controller.http.JSONResponseBuilder;
import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.oauth.managers.AuthorizationManager;
import pt.bratevex.dif.oauth.managers.ClientConfigs;
import pt.bratevex.dif.oauth.managers.ClientManager;
import pt.bratevex.dif.oauth.remoteauth.AuthorizationData;
import pt.bratevex.dif.oauth.remoteauth.utils.MD5Generator;
import pt.bratevex.utils.common.StringUtils;

public class ProviderAccessTokenListener extends AbstractRESTfullHttpListener {

	private static final long	serialVersionUID	= 6277657794475237960L;

	@Override
	protected void processRequest(HttpServletRequest req, HttpServletResponse resp, RESTAction restAction) throws ServletException, IOException {
		try {
			String grantType = req.getParameter("grant_type");
			String redirectUri = req.getParameter("redirect_uri");
			String clientId = req.getParameter("client_id");
			String clientSecret = req.getParameter("client_secret");
			String authzCode = req.getParameter("code");
			// Checks run in order and the first failure decides the message. For example, a
			// request missing both client_id and code reports "Client Id must be defined!".
			if (StringUtils.isBlank(grantType)) {
				throw new ServletException("Grant Type must be defined!");
			}

			if (StringUtils.isBlank(redirectUri)) {
				throw new ServletException("Redirect URI must be defined!");
			}

			if (StringUtils.isBlank(clientId)) {
				throw new ServletException("Client Id must be defined!");
			}
			if (!ClientManager.isValid(clientId, clientSecret)) {
				throw new ServletException("Invalid Client!");
			}
			ClientConfigs configs = ClientManager.getConf(clientId);
			// A missing client configuration counts as an invalid redirect. The URI must equal the
			// registered callback, ignoring case.
			if (configs == null || !redirectUri.equalsIgnoreCase(configs.getCallbackURL())) {
				throw new ServletException("Invalid Redirect URI !");
			}

			if (StringUtils.isBlank(authzCode)) {
				throw new ServletException("Code must be defined!");
			}
			if (!AuthorizationManager.isValid(authzCode, clientId)) {
				throw new ServletException("Code is invalid!");
			}

			// The stored data is read before the code is removed because its user id is needed for
			// the token registration below.
			AuthorizationData remoteAuthData = AuthorizationManager.get(authzCode, clientId);

			// remove from authorization
			AuthorizationManager.remove(authzCode);

			// generate the access token
			MD5Generator generator = new MD5Generator();
			String token = generator.generateValue();

			// register the access control
			AuthorizationManager.register(token, new AuthorizationData(clientId, remoteAuthData.getUserId()));

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("access_token", token);
			params.put("refresh_token", generator.generateValue());
			// expires_in is sent as the string form of AuthorizationData.TIME_OUT.
			params.put("expires_in", AuthorizationData.TIME_OUT.toString());

			String json = JSONResponseBuilder.buildJSONResponse(params);

			resp.setStatus(HttpServletResponse.SC_OK);

			PrintWriter pw = resp.getWriter();
			pw.print(json);
			pw.flush();
			pw.close();

		}
		catch (Exception e) {
			// Validation ServletExceptions land here too, and each one becomes a redirect carrying
			// its message.
			resp.sendRedirect("internal/generalServletError.jsp?errorText=" + URLEncoder.encode(String.valueOf(e.getLocalizedMessage()), "UTF-8"));
		}
	}
}
