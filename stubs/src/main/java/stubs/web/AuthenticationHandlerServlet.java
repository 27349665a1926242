/* Stand-in for the DIF host framework: after the CAS client filters, sends the browser to goBackTo with the other parameters. */
package stubs.web;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthenticationHandlerServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		StringBuilder url = new StringBuilder(String.valueOf(req.getParameter("goBackTo")));
		char sep = url.indexOf("?") < 0 ? '?' : '&';
		for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet())
			if (!e.getKey().equals("goBackTo") && !e.getKey().equals("ticket"))
				for (String v : e.getValue()) {
					url.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(v, "UTF-8"));
					sep = '&';
				}
		resp.sendRedirect(url.toString());
	}
}
