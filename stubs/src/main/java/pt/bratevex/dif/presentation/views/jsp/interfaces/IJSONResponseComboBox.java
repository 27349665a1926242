/* Stand-in for the DIF host framework: an AJAX combo box answer. */
package pt.bratevex.dif.presentation.views.jsp.interfaces;

import pt.bratevex.dif.controller.interfaces.IDIFContext;

public interface IJSONResponseComboBox {

	/** The answer as maps and lists, written as JSON by the host. */
	Object getResponse(IDIFContext context) throws Exception;
}
