// Stand-in for the DIF host framework: HTTP helpers.
package pt.bratevex.dif.utils.http;

import javax.servlet.http.HttpSession;

import pt.bratevex.dif.exception.InternalFrameworkException;

public class HttpUtils {

	/** http://localhost:<dif.port>/ */
	public static String getBaseURL() throws InternalFrameworkException {
		return "http://localhost:" + System.getProperty("dif.port", "8080") + "/";
	}

	public static String buildSessionId(HttpSession session) {
		return session.getId();
	}
}
