package pt.bratevex.dif.centralauth.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * The result of a business user validation: whether the user may log in, and the user attributes the
 * validation adds to the new user.
 */
public class BusinessUserValidationResult {

	private final Map<String, Object> userAttributes = new HashMap<String, Object>();

	private final boolean valid;

	public BusinessUserValidationResult(boolean valid) {
		this.valid = valid;
	}

	/**
	 * Mutable, so a validation can add attributes to it.
	 */
	public Map<String, Object> getUserAttributes() {
		return userAttributes;
	}

	public boolean isValid() {
		return valid;
	}
}
