// Stand-in for the DIF host framework: a user of the identity manager.
package pt.bratevex.dif.controller.security.objects;

import java.util.Map;

import pt.bratevex.dif.exception.InternalFrameworkException;

public interface IDIFUser {

	String getID();

	void setID(String id);

	String getPassword();

	void setPassword(String password);

	String getName();

	void setName(String name);

	String getEmail();

	void setEmail(String email);

	String getNick();

	void setNick(String nick);

	String getProfileID();

	void setProfileID(String profileID);

	Map<String, Object> getAttributes();

	void setAttributes(Map<String, Object> attributes) throws InternalFrameworkException;
}
