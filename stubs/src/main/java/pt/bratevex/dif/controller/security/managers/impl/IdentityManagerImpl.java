// Stand-in for the DIF host framework: the identity manager, one settings section per user (dif2/Users/<id>).
package pt.bratevex.dif.controller.security.managers.impl;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.objects.DIFUserImpl;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.InternalFrameworkException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.config.FileConfigurations;

public class IdentityManagerImpl implements IIdentityManager {

	private static final String USERS = "dif2/Users", ATTRIBUTE = "attribute.";

	private static final FileConfigurations CONFIGS = new FileConfigurations();

	private static String section(String userID) {
		return URLEncoder.encode(userID, StandardCharsets.UTF_8);
	}

	/** Host-internal: writes the user's section. */
	public static void store(IDIFUser user) throws IdentityManagerException {
		Map<String, String> values = new LinkedHashMap<String, String>();
		String[] fields = { "id", user.getID(), "password", user.getPassword(), "name", user.getName(), "email", user.getEmail(), "nick", user.getNick(),
				"profile", user.getProfileID() };
		for (int i = 0; i < fields.length; i += 2)
			values.put(fields[i], fields[i + 1]);
		for (Map.Entry<String, Object> e : user.getAttributes().entrySet())
			values.put(ATTRIBUTE + e.getKey(), e.getValue() == null ? null : e.getValue().toString());
		try {
			CONFIGS.writeConfigurationFromMap(USERS, section(user.getID()), values);
		} catch (ConfigurationException e) {
			throw new IdentityManagerException("Cannot store user " + user.getID(), e);
		}
	}

	@Override
	public boolean userExists(String userID) throws IdentityManagerException {
		return getUser(userID) != null;
	}

	@Override
	public IDIFUser getUser(String userID) throws IdentityManagerException {
		if (userID == null)
			return null;
		try {
			Properties p = CONFIGS.readConfiguration(USERS, section(userID));
			if (p.getProperty("id") == null)
				return null;
			DIFUserImpl user = new DIFUserImpl();
			user.setID(p.getProperty("id"));
			user.setPassword(p.getProperty("password"));
			user.setName(p.getProperty("name"));
			user.setEmail(p.getProperty("email"));
			user.setNick(p.getProperty("nick"));
			user.setProfileID(p.getProperty("profile"));
			Map<String, Object> attributes = new LinkedHashMap<String, Object>();
			for (String key : p.stringPropertyNames())
				if (key.startsWith(ATTRIBUTE))
					attributes.put(key.substring(ATTRIBUTE.length()), p.getProperty(key));
			user.setAttributes(attributes);
			user.stored = true;
			return user;
		} catch (ConfigurationException | InternalFrameworkException e) {
			throw new IdentityManagerException("Cannot read user " + userID, e);
		}
	}

	@Override
	public void addUser(IDIFUser user) throws IdentityManagerException {
		store(user);
		if (user instanceof DIFUserImpl)
			((DIFUserImpl) user).stored = true;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	/** The seed setting dif2/Identity, key managedAttributes (comma-separated). */
	@Override
	public List<String> getManagedAttributes() throws IdentityManagerException {
		try {
			String names = CONFIGS.readConfiguration("dif2", "Identity").getProperty("managedAttributes", "");
			return names.trim().isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(names.trim().split("\\s*,\\s*")));
		} catch (ConfigurationException e) {
			throw new IdentityManagerException("Cannot read the managed attributes", e);
		}
	}

	@Override
	public boolean isIdentityValid(String userID, String password) throws IdentityManagerException {
		IDIFUser user = getUser(userID);
		return user != null && password != null && password.equals(user.getPassword());
	}
}
