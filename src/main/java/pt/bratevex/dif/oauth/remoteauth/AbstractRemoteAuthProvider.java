/*
 * Base class for remote authentication providers that supplies default hooks: no-op callbacks,
 * null login and logout URLs, and non-exclusive authentication. Subclasses still have to implement
 * getAuthorizationUrl and processCallback.
 */
package pt.bratevex.dif.oauth.remoteauth;

import javax.servlet.ServletRequest;

import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.utils.logging.IErrorLogManager;

public abstract class AbstractRemoteAuthProvider implements IRemoteAuthProvider {

    /**
     * Looked up in the IoC registry each time a provider is constructed, and shared with
     * subclasses.
     */
    protected IErrorLogManager errorLog = DIFIoCRegistry.getRegistry().getImplementation(IErrorLogManager.class);

    public void doAfterUserCreation(IDIFUser user) {

    }

    public String getLoginUrl() {
	return null;
    }

    public String getLogoutURL() {
	return null;
    }

    public void initializer(ServletRequest req) {

    }

    public Boolean isExclusiveAuthentication() {
	return false;
    }

    public void updateUserAtributes(RemoteUserData remoteUserData, IDIFUser user) {

    }
}
