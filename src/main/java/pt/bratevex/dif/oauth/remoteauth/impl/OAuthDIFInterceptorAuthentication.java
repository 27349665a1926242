/*
 * Authentication interceptor for OAuth remote logins. After a login and before a logout, it turns
 * a URL kept in the session into the request's redirectToUrl parameter. Something else must first
 * store those URLs under the two session keys declared here. Each URL is used once and then set to
 * null, so a later login or logout does not redirect again. The before-login and after-logout
 * hooks do nothing, and validation accepts any credentials.
 */
package pt.bratevex.dif.oauth.remoteauth.impl;

import pt.bratevex.dif.controller.interceptors.IDIFInterceptorDispatcher;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.exception.controller.ControllerException;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

public class OAuthDIFInterceptorAuthentication implements IDIFInterceptorDispatcher {

    /**
     * Session key for where to send the user once login completes.
     */
    public static final String REMOTE_AUTHENTICATION_LOGIN_REDIRECT_URL = "REMOTE_AUTHENTICATION_LOGIN_REDIRECT_URL";

    /**
     * Session key for the provider's logout page, used only when logout is asked for with
     * logoutparam.
     */
    public static final String REMOTE_AUTHENTICATION_PROVIDER_LOGOUT_URL = "REMOTE_AUTHENTICATION_PROVIDER_LOGOUT_URL";

    @Override
    public void authenticationAfterLogin(IDIFContext context) throws ConfigurationException {
        if (context.getSession().isLogged()) {
            // Runs only for a logged-in session; an absent or blank URL leaves the request
            // untouched.
            String loginRedirectURL = (String) context.getSession().getAttribute(REMOTE_AUTHENTICATION_LOGIN_REDIRECT_URL);
            if (StringUtils.isNotBlank(loginRedirectURL)) {
                context.getRequest().getParameters().put("redirectToUrl", loginRedirectURL);
                // Sets the attribute to null so the redirect is used only once.
                context.getSession().addAttribute(REMOTE_AUTHENTICATION_LOGIN_REDIRECT_URL, null);
            }
        }
    }

    @Override
    public void authenticationAfterLogout(IDIFContext context) {

    }

    @Override
    public void authenticationBeforeLogin(IDIFContext context) {

    }

    @Override
    public void authenticationBeforeLogout(IDIFContext context) {
        // Needs a logged-in session and a logoutparam equal to "true" in any case; a missing
        // parameter gives false, so the logout goes on without the provider redirect.
        if (context.getSession().isLogged() && Boolean.TRUE.toString().equalsIgnoreCase((String) context.getRequest().getParameters().get("logoutparam"))) {
            String logoutRedirectURL = (String) context.getSession().getAttribute(REMOTE_AUTHENTICATION_PROVIDER_LOGOUT_URL);
            if (StringUtils.isNotBlank(logoutRedirectURL)) {
                context.getRequest().getParameters().put("redirectToUrl", logoutRedirectURL);
                context.getSession().addAttribute(REMOTE_AUTHENTICATION_PROVIDER_LOGOUT_URL, null);
            }
        }
    }

    @Override
    public boolean authenticationValidateUser(IDIFContext context, String user, String password) throws ControllerException {
        // Returns true for every user and password, whatever their values.
        return true;
    }

}
