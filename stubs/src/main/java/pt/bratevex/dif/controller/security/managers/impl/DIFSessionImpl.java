// Stand-in for the DIF host framework: a session held in memory by the session manager.
package pt.bratevex.dif.controller.security.managers.impl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.objects.DIFUserInSession;

public class DIFSessionImpl implements IDIFSession {

	private final String sessionID;

	private volatile DIFUserInSession user;

	private final Map<String, Object> attributes = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

	public DIFSessionImpl(String sessionID) {
		this.sessionID = sessionID;
	}

	public String getSessionID() {
		return sessionID;
	}

	public boolean isLogged() {
		return user != null;
	}

	public DIFUserInSession getUser() {
		return user;
	}

	public void setUser(DIFUserInSession user) {
		this.user = user;
	}

	public void addAttribute(String name, Object value) {
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}
}
