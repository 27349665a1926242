/*
 * Contract for an external login provider: it builds an authorization URL, turns the callback code
 * into a RemoteUserData, and can copy that data onto a local user after creating or updating it.
 */
package pt.bratevex.dif.oauth.remoteauth;

import javax.servlet.ServletRequest;

import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.features.IDIFFeatureAlternativeAuthentication;

public interface IRemoteAuthProvider extends IDIFFeatureAlternativeAuthentication {

    public void doAfterUserCreation(IDIFUser user);

    public String getAuthorizationUrl();

    public String getLogoutURL();

    public void initializer(ServletRequest req);

    public Boolean isExclusiveAuthentication();

    /**
     * Takes the callback code and builds the remote user from it; any failure propagates as a
     * checked Exception.
     */
    public RemoteUserData processCallback(String code) throws Exception;

    public void updateUserAtributes(RemoteUserData remoteUserData, IDIFUser user);
}
