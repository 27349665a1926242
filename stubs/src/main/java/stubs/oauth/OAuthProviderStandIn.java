/* Stand-in for the OAuth 2.0 providers (Google, Facebook, Microsoft Azure, a custom one and Netpa): authorize
 * (a form with the user), token (for a code it issued, once) and the user resource, each in the provider's own
 * shape. Google's and Facebook's fixed URLs reach it over HTTPS through the stand-in hosts file; the others over
 * HTTP at /oauth-standin/{custom,netpa,azure}/{authorize,token,me}. */
package stubs.oauth;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

import stubs.web.Html;

public class OAuthProviderStandIn extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** code or token -> {clientId, user id, name, email} */
	private final Map<String, String[]> codes = new ConcurrentHashMap<>(), tokens = new ConcurrentHashMap<>();

	public static void install(Server server, ContextHandlerCollection contexts, int httpPort) {
		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setKeyStorePath(OAuthProviderStandIn.class.getResource("/stubs/https.jks").toExternalForm());
		ssl.setKeyStorePassword("changeit");
		ServerConnector https = new ServerConnector(server, ssl);
		https.setName("https");
		https.setPort(Integer.getInteger("stubs.https.port", 443));
		server.addConnector(https);
		ServletHolder holder = new ServletHolder(new OAuthProviderStandIn());
		for (String[] c : new String[][] {{"/", "@https"}, {"/oauth-standin", "@http"}}) {
			ServletContextHandler context = new ServletContextHandler();
			context.setContextPath(c[0]);
			context.setVirtualHosts(new String[] {c[1]});
			context.addServlet(holder, "/*");
			contexts.addHandler(context);
		}
		System.out.println("OAuth stand-in: https port " + https.getPort() + ", http://localhost:" + httpPort + "/oauth-standin/{custom,netpa,azure}/{authorize,token,me}");
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = req.getPathInfo() == null ? "" : req.getPathInfo();
		// Routing goes by path suffix alone, so every provider's endpoints share one handler and
		// one store of codes and tokens.
		if (path.endsWith("/auth") || path.endsWith("/dialog/oauth") || path.endsWith("/authorize"))
			authorize(req, resp);
		else if (path.endsWith("token"))
			token(req, resp, path.equals("/oauth/access_token"));
		else if (path.endsWith("/userinfo") || path.endsWith("/me"))
			user(req, resp, path);
		else
			error(resp, 404, "not_found");
	}

	/** Shows the user form; its submit sends the browser to redirect_uri with a new code (and the state). */
	private void authorize(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String client = req.getParameter("client_id"), redirect = req.getParameter("redirect_uri"), state = req.getParameter("state");
		if (client == null || redirect == null) {
			error(resp, 400, "invalid_request");
			return;
		}
		String id = req.getParameter("id");
		// Any user id is accepted with no password, and name and email are taken as typed.
		if (id == null || id.isEmpty()) {
			resp.setContentType("text/html;charset=UTF-8");
			resp.getWriter().print("<html><body><h1>Sign in to " + Html.escape(req.getServerName() + req.getRequestURI()) + "</h1><form method=\"post\">"
					+ "User id <input name=\"id\"><br>Name <input name=\"name\"><br>Email <input name=\"email\"><br>"
					+ Html.hidden("client_id", client) + Html.hidden("redirect_uri", redirect) + Html.hidden("state", state)
					+ "<input type=\"submit\" value=\"Allow\"></form></body></html>");
			return;
		}
		String code = UUID.randomUUID().toString();
		codes.put(code, new String[] {client, id, nvl(req.getParameter("name")), nvl(req.getParameter("email"))});
		resp.sendRedirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
				+ (state == null ? "" : "&state=" + URLEncoder.encode(state, "UTF-8")));
	}

	/** Trades a code issued to that client for an access token, once. */
	private void token(HttpServletRequest req, HttpServletResponse resp, boolean facebook) throws IOException {
		String code = nvl(req.getParameter("code"));
		String[] user = codes.get(code);
		// Neither client_secret nor redirect_uri is checked here, unlike real providers, which
		// authenticate the client and match the redirect URI at the token endpoint.
		if (user == null || !user[0].equals(req.getParameter("client_id"))
				|| !facebook && !"authorization_code".equals(req.getParameter("grant_type")) || !codes.remove(code, user)) {
			error(resp, 400, "invalid_grant");
			return;
		}
		String token = UUID.randomUUID().toString();
		// Tokens are never removed, so they outlive the reported 3600-second lifetime until the
		// server stops.
		tokens.put(token, user);
		if (facebook) {
			resp.setContentType("text/plain");
			resp.getWriter().print("access_token=" + token + "&expires=3600");
		} else {
			resp.setContentType("application/json");
			resp.getWriter().print(new JSONObject().element("access_token", token).element("token_type", "Bearer").element("expires_in", 3600));
		}
	}

	/** The token's user, in the provider's shape. */
	private void user(HttpServletRequest req, HttpServletResponse resp, String path) throws IOException {
		String token = req.getParameter("access_token"), header = req.getHeader("Authorization");
		if (token == null && header != null && header.startsWith("Bearer "))
			token = header.substring(7);
		String[] u = tokens.get(nvl(token));
		if (u == null) {
			error(resp, 401, "invalid_token");
			return;
		}
		JSONObject json = new JSONObject().element("id", u[1]);
		if (path.endsWith("/userinfo")) {
			int space = u[2].indexOf(' ');
			json.element("email", u[3]).element("given_name", space < 0 ? u[2] : u[2].substring(0, space)).element("family_name", space < 0 ? "" : u[2].substring(space + 1));
		} else if (path.equals("/me"))
			json.element("name", u[2]);
		else if (path.startsWith("/azure/"))
			json.element("displayName", u[2]).element("mail", u[3]);
		else
			json.element("name", u[2]).element("email", u[3]);
		resp.setContentType("application/json;charset=UTF-8");
		resp.getWriter().print(json);
	}

	private static void error(HttpServletResponse resp, int status, String error) throws IOException {
		resp.setStatus(status);
		resp.setContentType("application/json");
		resp.getWriter().print("{\"error\":\"" + error + "\"}");
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}
}
