/*
 * Delegates authentication to a CAS server. Login redirects to AuthenticationHandler with the
 * current stage and request parameters. The user is read from the CAS assertion kept in the
 * servlet session under "_const_cas_assertion_", and that assertion is consumed on first read.
 * Logout redirects to a URL taken from a system property. The change-password, recovery and
 * registration flags come from CASConfigurations, and errors are logged instead of thrown.
 */
package pt.bratevex.dif.centralauth.impl;

import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.validation.Assertion;

import pt.bratevex.dif.centralauth.configurations.CASConfigurations;
import pt.bratevex.dif.centralauth.interfaces.ICentralAuthentication;
import pt.bratevex.dif.centralauth.objects.CentralUserData;
import pt.bratevex.dif.controller.http.HTTPControllerConfiguration;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.objects.DIFRedirect;
import pt.bratevex.dif.controller.objects.RedirectAction;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.utils.logging.IErrorLogManager;
import pt.bratevex.utils.common.StringUtils;

public class CentralAuthenticationCAS extends AbstractAuthentication implements ICentralAuthentication {

    public static final String NAME = "CAS";
    /**
     * System property key read on every logout. If the property is unset, the redirect target is
     * null.
     */
    private static final String CAS_LOGOUT_URL = "cas.logoutUrl";
    
    /**
     * Resolved once, in the constructor, from the IoC registry.
     */
    private IErrorLogManager errorLog;
    
    public CentralAuthenticationCAS() {
        errorLog = DIFIoCRegistry.getRegistry().getImplementation(IErrorLogManager.class);
    }

    @Override
    public void cleanUp(IDIFContext context) {
    }

    @Override
    public Boolean getChangePasswordAvailable() {
        return CASConfigurations.getInstance().getAllowChangePassword();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Boolean getRecoverPasswordAvailable() {
        return CASConfigurations.getInstance().getAllowRecoverPassword();
    }

    @Override
    public DIFRedirect getRedirectLogin(IDIFContext context) {
        DIFRedirect difRedirect = null;
        try {
            // If the current stage is the configured login stage, the redirect goes to the home
            // stage instead, so the user is not sent back to the login page after signing in.
            String redirectStage = context.getRequest().getStage();
            if (StringUtils.isNotBlank(HTTPControllerConfiguration.getInstance().getLoginStageID()) && HTTPControllerConfiguration.getInstance().getLoginStageID().equals(redirectStage)) {
                redirectStage = HTTPControllerConfiguration.getInstance().getHomeStageID();
            }
            // Every parameter except loginparam is appended. Values are URL-encoded as UTF-8, but
            // keys are not. For example, stage "s1" with a="x y" gives "...&stage=s1&a=x+y".
            String redirect = "AuthenticationHandler?goBackTo=page&stage=" + redirectStage;

            for (Map.Entry<String, Object> entry : context.getRequest().getParameters().entrySet()) {
                if (!entry.getKey().equals("loginparam")) {
                    redirect += "&" + entry.getKey() + "=" + URLEncoder.encode(entry.getValue().toString(), "UTF-8");
                }
            }

            difRedirect = new DIFRedirect(RedirectAction.GET, redirect);
        } catch (Exception e) {
            this.errorLog.logError("Central Authentication CAS", "Get Redirect Login", e);
        }
        return difRedirect;

    }

    @Override
    public DIFRedirect getRedirectLogout(IDIFContext context) {
        return new DIFRedirect(RedirectAction.GET, System.getProperty(CAS_LOGOUT_URL));
    }

    @Override
    public Boolean getRegistrationAvailable() {
        return CASConfigurations.getInstance().getAllowRegistration();
    }

    @Override
    public CentralUserData getUserData(IDIFContext context) {
        CentralUserData result = null;

        try {
            // The framework request keeps the underlying servlet request under the attribute
            // "originalRequest".
            HttpServletRequest httpRequest = (HttpServletRequest) context.getRequest().getAttribute("originalRequest");

            HttpSession session = httpRequest.getSession();
            Assertion assertion = (Assertion) session.getAttribute("_const_cas_assertion_");
            if (assertion != null) {
                if (assertion.getPrincipal() != null) {
                    // The user id is the principal name from the CAS assertion.
                    result = new CentralUserData(assertion.getPrincipal().getName());
                    // The assertion is cleared after use, so later calls return null until a new
                    // assertion is stored in the session.
                    session.setAttribute("_const_cas_assertion_", null);
                }
            }
        } catch (Exception e) {
            this.errorLog.logError("Central Authentication CAS", "Get User Data", e);
        }

        return result;
    }

    @Override
    public Boolean isLocal() {
        // Authentication is delegated to an external server.
        return false;
    }

    @Override
    public boolean supportSingleLogout(IDIFContext context) {
        return false;
    }

}
