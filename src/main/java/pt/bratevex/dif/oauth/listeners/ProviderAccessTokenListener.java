/*
 * Exchanges an authorization code for an access token. Request parameters are checked in a fixed
 * order: grant type, redirect URI and client id must be present, the client id and secret must be
 * accepted by ClientManager, and the code must be present and valid for that client. The first
 * failure throws a ServletException. The code's AuthorizationData supplies the user id for a new
 * token registered under the same client, and the response is a JSON object with access_token,
 * refresh_token and expires_in; any exception prints its stack trace and redirects to the general
 * error page.
 */
package pt.bratevex.dif.oauth.listeners;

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
import pt.bratevex.dif.listeners.AbstractRESTfullHttpListener;
import pt.bratevex.dif.oauth.managers.AuthorizationManager;
import pt.bratevex.dif.oauth.managers.ClientManager;
import pt.bratevex.dif.oauth.remoteauth.AuthorizationData;
import pt.bratevex.dif.oauth.remoteauth.utils.MD5Generator;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.common.StringUtils;

/**
 * This Listener is responsible for generate a valid access_token and pass it to the client 
 * application, so the client application can make later on valid calls for the Provider side.
 * It is an aux Listener for the Authorization Process
 */
public class ProviderAccessTokenListener extends AbstractRESTfullHttpListener {

	private static final long	serialVersionUID	= 6277657794475237960L;

	@Override
	protected void processRequest(HttpServletRequest req, HttpServletResponse resp, RESTAction restAction) throws ServletException, IOException {
		String grantType;
		String redirectUri;
		String clientId;
		String clientSecret;
		String authzCode;
		try {
			grantType = req.getParameter("grant_type");
			redirectUri = req.getParameter("redirect_uri");
			clientId = req.getParameter("client_id");
			clientSecret = req.getParameter("client_secret");
			authzCode = req.getParameter("code");
			DIFLogger.getLogger().debug("ProviderAccessTokenListener params:");
			DIFLogger.getLogger().debug("   - grantType :'" + grantType + "'");
			DIFLogger.getLogger().debug("   - redirectUri :'" + redirectUri + "'");
			DIFLogger.getLogger().debug("   - clientId :'" + clientId + "'");
			// The secret itself is never written to the log
			DIFLogger.getLogger().debug("   - clientSecret :'" + (StringUtils.isBlank(clientSecret) ? clientSecret : "******") + "'");
			DIFLogger.getLogger().debug("   - authzCode :'" + authzCode + "'");
			if (StringUtils.isBlank(grantType)) {
				throw new ServletException("Grant Type must be defined!");
			}
			if (StringUtils.isBlank(redirectUri)) {
				throw new ServletException("Redirect URI must be defined!");
			}
			if (StringUtils.isBlank(clientId)) {
				throw new ServletException("Client Id must be defined!");
			}

			// Client credentials are verified before the code is checked for presence, so a bad
			// client is reported even when the code is also missing.
			if (!ClientManager.isValid(clientId, clientSecret)) {
				throw new ServletException("Invalid Client!");
			}
			if (StringUtils.isBlank(authzCode)) {
				throw new ServletException("Code must be defined!");
			}

			if (!AuthorizationManager.isValid(authzCode, clientId)) {
				throw new ServletException("Code is invalid!");
			}
			AuthorizationData remoteAuthData = AuthorizationManager.get(authzCode, clientId);
			// The code's entry is removed once its data has been read, ahead of registering the
			// token.
			AuthorizationManager.remove(authzCode);
			MD5Generator generator = new MD5Generator();
			String token = generator.generateValue();
			// The token maps to the client id from the request and the user id stored with the
			// code, so it identifies the same user who authorized.
			AuthorizationManager.register(token, new AuthorizationData(clientId, remoteAuthData.getUserId()));
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("access_token", token);
			// The refresh token is a second generated value that appears only in the response; it
			// is not passed to AuthorizationManager here.
			params.put("refresh_token", generator.generateValue());
			// expires_in is the string form of AuthorizationData.TIME_OUT.
			params.put("expires_in", AuthorizationData.TIME_OUT.toString());
			String json = JSONResponseBuilder.buildJSONResponse(params);
			DIFLogger.getLogger().debug("ProviderAccessTokenListener JSON result:" + json);
			resp.setStatus(HttpServletResponse.SC_OK);
			PrintWriter pw = resp.getWriter();
			pw.print(json);
			pw.flush();
			pw.close();
		} catch (Exception e) {
			e.printStackTrace();
			resp.sendRedirect("internal/generalServletError.jsp?errorText=" + URLEncoder.encode(String.valueOf(e.getLocalizedMessage()), "UTF-8"));
		}
	}

}
