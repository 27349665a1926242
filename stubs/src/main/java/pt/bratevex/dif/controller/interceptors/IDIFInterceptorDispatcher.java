// Stand-in for the DIF host framework: hooks the dispatcher calls around log-in and log-out.
package pt.bratevex.dif.controller.interceptors;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.exception.controller.ControllerException;
import pt.bratevex.utils.config.ConfigurationException;

public interface IDIFInterceptorDispatcher {

	void authenticationBeforeLogin(IDIFContext context);

	boolean authenticationValidateUser(IDIFContext context, String user, String password) throws ControllerException;

	void authenticationAfterLogin(IDIFContext context) throws ConfigurationException;

	void authenticationBeforeLogout(IDIFContext context);

	void authenticationAfterLogout(IDIFContext context);
}
