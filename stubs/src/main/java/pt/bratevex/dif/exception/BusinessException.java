// Stand-in for the DIF host framework: a business failure that can carry the request's context.
package pt.bratevex.dif.exception;

import pt.bratevex.dif.controller.interfaces.IDIFContext;

public class BusinessException extends Exception {

	private static final long serialVersionUID = 1L;

	private String contextText = "";

	public BusinessException(String message) {
		super(message);
	}

	public BusinessException addToExceptionContext(IDIFContext context) {
		if (context != null && context.getRequest() != null)
			contextText = " [stage=" + context.getRequest().getStage() + ", session="
					+ (context.getSession() == null ? null : context.getSession().getSessionID()) + "]";
		return this;
	}

	public String getRenderedExceptionContext() {
		return getMessage() + contextText;
	}
}
