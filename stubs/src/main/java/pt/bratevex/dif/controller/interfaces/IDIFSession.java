// Stand-in for the DIF host framework: a user's session.
package pt.bratevex.dif.controller.interfaces;

import java.util.Map;

import pt.bratevex.dif.controller.objects.DIFUserInSession;

public interface IDIFSession {

	String getSessionID();

	boolean isLogged();

	DIFUserInSession getUser();

	void setUser(DIFUserInSession user);

	/** A null value removes the attribute. */
	void addAttribute(String name, Object value);

	Object getAttribute(String name);

	/** Host-internal: the session's attributes, for the home stage. */
	Map<String, Object> getAttributes();
}
