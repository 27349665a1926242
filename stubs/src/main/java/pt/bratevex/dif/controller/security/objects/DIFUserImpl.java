// Stand-in for the DIF host framework: a user; once stored, a change of its attributes is stored too.
package pt.bratevex.dif.controller.security.objects;

import java.util.LinkedHashMap;
import java.util.Map;

import pt.bratevex.dif.controller.security.managers.impl.IdentityManagerImpl;
import pt.bratevex.dif.exception.InternalFrameworkException;
import pt.bratevex.dif.exception.security.IdentityManagerException;

public class DIFUserImpl implements IDIFUser {

	private String id, password, name, email, nick, profileID;

	private Map<String, Object> attributes = new LinkedHashMap<String, Object>();

	/** Host-internal: set by the identity manager when the user is in its store. */
	public boolean stored;

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getProfileID() {
		return profileID;
	}

	public void setProfileID(String profileID) {
		this.profileID = profileID;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, Object> attributes) throws InternalFrameworkException {
		this.attributes = new LinkedHashMap<String, Object>(attributes);
		if (stored)
			try {
				IdentityManagerImpl.store(this);
			} catch (IdentityManagerException e) {
				throw new InternalFrameworkException("Cannot store the attributes of " + id, e);
			}
	}
}
