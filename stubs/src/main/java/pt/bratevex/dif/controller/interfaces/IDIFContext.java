// Stand-in for the DIF host framework: the context of one controller request.
package pt.bratevex.dif.controller.interfaces;

public interface IDIFContext {

	IDIFRequest getRequest();

	IDIFSession getSession();

	/** Host-internal: the dispatcher sets the session a log-in returns. */
	void setSession(IDIFSession session);

	void addResultMessage(String type, String title, String text);

	void addResultMessage(String type, String title, String text, boolean popup, boolean toEscape);
}
