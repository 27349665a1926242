package pt.bratevex.dif.centralauth.interfaces;

import java.util.Map;

import pt.bratevex.dif.centralauth.impl.BusinessUserValidationResult;
import pt.bratevex.dif.controller.interfaces.IDIFContext;

/**
 * This interface provides a way to define user validation in business terms, so
 * that a user may not be able to authenticate in a DIF application because the
 * user isn't able in a business way
 */
public interface ICentralAuthenticationBusinessUserValidation {

	/**
	 * This method is called after user has been authenticate with success in the
	 * authentication mechanism and before it actually authenticates him in a
	 * DIF application
	 * 
	 * @param options
	 *            A Map of parameters that come from the central authentication
	 *            service
	 * @param difContext
	 *            The current active DIF context
	 * @param userLogin
	 *            The user login name
	 * 
	 * @return A BusinessUserValidationResult object containing the result of
	 *         the user validation
	 */
	public BusinessUserValidationResult isBusinessUserValid(Map<String, Object> options, IDIFContext difContext,
			String userLogin);
}
