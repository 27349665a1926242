/* Stand-in for the DIF host framework: an AJAX grid answer. */
package pt.bratevex.dif.presentation.views.jsp.objects.ajax;

import pt.bratevex.dif.controller.interfaces.IDIFContext;

public interface IJSONResponseGrid {

	/** Applies the request's REST action (_rest) and answers the rows as maps and lists, written as JSON by the host. */
	Object getResponse(IDIFContext context) throws Exception;
}
