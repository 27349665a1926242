/* Stand-in for a CAS server (/cas/login, /cas/serviceValidate, /cas/logout): any user name signs in; service tickets work once. */
package stubs.cas;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import stubs.web.Html;

public class CasServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** ticket -> {service, user} */
	private static final Map<String, String[]> TICKETS = new ConcurrentHashMap<String, String[]>();

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = String.valueOf(req.getPathInfo()), service = req.getParameter("service"), user = req.getParameter("username");
		resp.setContentType("text/html;charset=UTF-8");
		// Any non-empty user name signs in without a password, unlike a real CAS server, which
		// checks credentials first.
		if (path.equals("/login") && user != null && !user.isEmpty() && service != null) {
			String ticket = "ST-" + UUID.randomUUID();
			TICKETS.put(ticket, new String[] {service, user});
			resp.sendRedirect(service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
		} else if (path.equals("/login"))
			resp.getWriter().print("<html><body><h1>CAS login</h1>" + (user != null ? "<p id=\"user\">" + Html.escape(user) + "</p>" : "")
					+ "<form method=\"post\" action=\"login\">" + Html.hidden("service", service)
					+ "<input name=\"username\"><input type=\"submit\" value=\"Login\"></form></body></html>");
		else if (path.equals("/serviceValidate")) {
			String[] issued = TICKETS.remove(String.valueOf(req.getParameter("ticket")));
			resp.setContentType("text/xml;charset=UTF-8");
			// A service mismatch reports INVALID_TICKET here, where the CAS protocol uses
			// INVALID_SERVICE.
			resp.getWriter().print("<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">" + (issued != null && issued[0].equals(service)
					? "<cas:authenticationSuccess><cas:user>" + Html.escape(issued[1]) + "</cas:user></cas:authenticationSuccess>"
					: "<cas:authenticationFailure code=\"INVALID_TICKET\">Ticket not recognized</cas:authenticationFailure>") + "</cas:serviceResponse>");
		} else if (path.equals("/logout") && service != null)
			resp.sendRedirect(service);
		else if (path.equals("/logout"))
			resp.getWriter().print("<html><body><p id=\"logout\">Logged out of CAS</p></body></html>");
		else
			resp.sendError(404);
	}
}
