/* Stand-in for the DIF host framework: the /page controller (authentication through the http dispatcher, redirects, the host's home and login stages, the project's stages). */
package stubs.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pt.bratevex.dif.controller.http.DispatcherHTTPImpl;
import pt.bratevex.dif.controller.http.HTTPControllerConfiguration;
import pt.bratevex.dif.controller.interfaces.IDIFDispatcher;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.objects.DIFRedirect;
import pt.bratevex.dif.controller.objects.RedirectAction;
import pt.bratevex.dif.controller.security.managers.ISessionManager;
import pt.bratevex.dif.features.DIFFeatures;
import pt.bratevex.dif.features.Feature;
import pt.bratevex.dif.features.IDIFFeature;
import pt.bratevex.dif.features.IDIFFeatureBaseAuthentication;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.oauth.remoteauth.impl.OAuthFeature;
import pt.bratevex.dif.utils.http.HttpUtils;

public class PageServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		try {
			DIFIoCRegistry registry = DIFIoCRegistry.getRegistry();
			ISessionManager sessions = registry.getImplementation(ISessionManager.class);
			DIFContextImpl context = new DIFContextImpl(req, sessions.createSession(HttpUtils.buildSessionId(req.getSession())));
			DispatcherHTTPImpl dispatcher = (DispatcherHTTPImpl) registry.getImplementation(IDIFDispatcher.class, "http");
			dispatcher.setContext(context);
			Method authenticate = DispatcherHTTPImpl.class.getDeclaredMethod("performAuthentication");
			authenticate.setAccessible(true);
			authenticate.invoke(dispatcher);
			Object redirect = context.getRequest().getParameter("redirectToUrl");
			if (redirect != null)
				redirect(redirect, resp);
			else {
				String stage = context.getRequest().getStage();
				HTTPControllerConfiguration config = HTTPControllerConfiguration.getInstance();
				Class<?> stageClass = StageEngine.find(stage);
				if (stage.equalsIgnoreCase(config.getHomeStageID()))
					home(context, resp);
				else if (stage.equalsIgnoreCase(config.getLoginStageID()))
					login(context, resp);
				else if (stageClass != null)
					StageEngine.run(stageClass, context, req, resp);
				else
					resp.sendError(404, "Unknown stage " + stage);
			}
		} catch (Exception e) {
			throw new ServletException(e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e);
		}
	}

	/** GET: a 302 with the redirect's parameters appended as given; POST: an auto-submitting form. */
	private static void redirect(Object redirect, HttpServletResponse resp) throws IOException {
		if (!(redirect instanceof DIFRedirect)) {
			resp.sendRedirect(redirect.toString());
			return;
		}
		DIFRedirect r = (DIFRedirect) redirect;
		if (r.getAction() == RedirectAction.POST) {
			PrintWriter out = page(resp);
			out.print("<body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + Html.escape(r.getUrl()) + "\">");
			for (Map.Entry<String, String> e : r.getParameters().entrySet())
				out.print(Html.hidden(e.getKey(), e.getValue()));
			out.print("<noscript><input type=\"submit\" value=\"Continue\"></noscript></form></body></html>");
			return;
		}
		StringBuilder url = new StringBuilder(r.getUrl());
		for (Map.Entry<String, String> e : r.getParameters().entrySet())
			url.append(url.indexOf("?") < 0 ? '?' : '&').append(e.getKey()).append('=').append(e.getValue());
		resp.sendRedirect(url.toString());
	}

	private static PrintWriter page(HttpServletResponse resp) throws IOException {
		resp.setContentType("text/html;charset=UTF-8");
		PrintWriter out = resp.getWriter();
		out.print("<!DOCTYPE html><html><head><title>DIF</title></head>");
		return out;
	}

	private static void messages(DIFContextImpl context, PrintWriter out) {
		out.print("<ul id=\"resultMessages\">");
		for (Map<String, String> m : context.getResultMessages())
			out.print("<li class=\"" + Html.escape(m.get("type")) + "\">" + Html.escape(m.get("title")) + " " + Html.escape(m.get("text")) + "</li>");
		out.print("</ul>");
	}

	private static void home(DIFContextImpl context, HttpServletResponse resp) throws IOException {
		PrintWriter out = page(resp);
		IDIFSession session = context.getSession();
		out.print("<body><h1>Home</h1>");
		if (session.isLogged())
			out.print("<p>User: <span id=\"user\">" + Html.escape(session.getUser().getID()) + "</span> <span id=\"userName\">" + Html.escape(session.getUser().getName())
					+ "</span> <a href=\"page?stage=difhomestage&amp;logoutparam=true\">Logout</a></p>");
		else
			out.print("<p>Not logged in. <a href=\"page?stage=LoginStage\">Login</a></p>");
		messages(context, out);
		out.print("<ul id=\"sessionAttributes\">");
		for (Map.Entry<String, Object> e : session.getAttributes().entrySet())
			out.print("<li class=\"attribute\" data-name=\"" + Html.escape(e.getKey()) + "\">" + Html.escape(e.getKey()) + "=" + Html.escape(e.getValue()) + "</li>");
		out.print("</ul><ul id=\"features\">");
		for (IDIFFeature f : DIFFeatures.getImplementations(Feature.BASE_AUTHENTICATION)) {
			String text;
			try {
				IDIFFeatureBaseAuthentication b = (IDIFFeatureBaseAuthentication) f;
				text = " active=" + b.isActive() + " changePassword=" + b.isChangePasswordAvailable() + " recoverPassword=" + b.isRecoverPasswordAvailable() + " registration="
						+ b.isRegistrationAvailable();
			} catch (Exception e) {
				text = " error=" + e;
			}
			out.print("<li class=\"feature\" data-name=\"" + Html.escape(f.getName()) + "\">" + Html.escape(f.getName() + text) + "</li>");
		}
		out.print("</ul><ul id=\"difFeatures\">");
		for (pt.bratevex.dif.controller.interfaces.IDIFFeature f : DIFIoCRegistry.getRegistry().getImplementations(pt.bratevex.dif.controller.interfaces.IDIFFeature.class)) {
			String name = f.getClass().getSimpleName();
			out.print("<li class=\"difFeature\" data-name=\"" + name + "\">" + Html.escape(name + " active=" + f.isActive() + " implementations=" + f.getImplementations()) + "</li>");
		}
		out.print("</ul></body></html>");
	}

	/** Opened with remoteauth=true, the form keeps the OAuth provider's request, and a logged session goes back to oauthauthorize with it. */
	private static void login(DIFContextImpl context, HttpServletResponse resp) throws IOException {
		boolean remoteAuth = "true".equals(context.getRequest().getParameterRawValue("remoteauth"));
		StringBuilder fields = new StringBuilder(Html.hidden("popup_mode", "true") + Html.hidden("remoteauth", "true"));
		StringBuilder query = new StringBuilder();
		for (String name : new String[] {"client_id", "response_type", "redirect_uri"}) {
			String value = context.getRequest().getParameterRawValue(name);
			fields.append(Html.hidden(name, value));
			query.append(query.length() == 0 ? "?" : "&").append(name).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
		}
		if (remoteAuth && context.getSession().isLogged()) {
			resp.sendRedirect("oauthauthorize" + query);
			return;
		}
		PrintWriter out = page(resp);
		out.print("<body><h1>Login</h1>");
		messages(context, out);
		out.print("<form method=\"post\" action=\"page\">" + Html.hidden("stage", remoteAuth ? "LoginStage" : "difhomestage")
				+ (remoteAuth ? fields : "")
				+ "<input name=\"_user\"> <input type=\"password\" name=\"_pass\"> <input type=\"submit\" value=\"Login\"></form>"
				+ "<p><a id=\"loginparam\" href=\"page?stage=difhomestage&amp;loginparam=true\">Central login</a></p><ul id=\"providers\">");
		for (pt.bratevex.dif.controller.interfaces.IDIFFeature f : DIFIoCRegistry.getRegistry().getImplementations(pt.bratevex.dif.controller.interfaces.IDIFFeature.class))
			if (f instanceof OAuthFeature)
				for (Map.Entry<String, String> p : f.getImplementations().entrySet())
					out.print("<li class=\"provider\" data-id=\"" + Html.escape(p.getKey()) + "\"><a href=\"remoteauth?provider=" + Html.escape(p.getKey())
							+ "&amp;authorization_url=true\">" + Html.escape(p.getValue()) + "</a></li>");
		out.print("</ul></body></html>");
	}
}
