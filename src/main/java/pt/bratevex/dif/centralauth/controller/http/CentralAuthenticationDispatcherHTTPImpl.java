/*
 * Lets a user already signed in to an external central authentication service be logged into the
 * local framework without a password, and otherwise defers to the inherited HTTP dispatcher.
 * getCAImpl resolves the central implementation and getUserData fetches the central user; both
 * results are cached on the instance. performAuthentication picks one of several actions: redirect
 * to central login or logout, inject "_user" and "_pass" parameters so the inherited flow performs
 * a login, or force a logout when the central and local users disagree. logIn and
 * validateUserCredentials then skip password checks for the matching central user.
 */
package pt.bratevex.dif.centralauth.controller.http;

import com.google.inject.Inject;

import java.util.List;

import pt.bratevex.dif.RemoteAuthConfigurations;
import pt.bratevex.dif.centralauth.interfaces.ICentralAuthentication;
import pt.bratevex.dif.centralauth.objects.CentralUserData;
import pt.bratevex.dif.controller.http.DispatcherHTTPImpl;
import pt.bratevex.dif.controller.interfaces.IDIFRequest;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.objects.ControllerExecutionStep;
import pt.bratevex.dif.controller.objects.DIFRedirect;
import pt.bratevex.dif.controller.objects.DispatcherAuthenticationResult;
import pt.bratevex.dif.controller.security.managers.IAuthenticationManager;
import pt.bratevex.dif.controller.security.managers.IAuthorizationManager;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.managers.ISessionManager;
import pt.bratevex.dif.controller.security.managers.ISessionManagerInternal;
import pt.bratevex.dif.dem.DEMRegistryImpl;
import pt.bratevex.dif.dem.interfaces.IService;
import pt.bratevex.dif.exception.controller.ControllerException;
import pt.bratevex.dif.exception.security.AuthenticationManagerException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.features.DIFFeatures;
import pt.bratevex.dif.features.Feature;
import pt.bratevex.dif.features.IDIFFeature;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.IConfigurations;

public class CentralAuthenticationDispatcherHTTPImpl extends
		DispatcherHTTPImpl
{
	/**
	 * When this parameter is "true" for a logged user, central state is cleaned up and the
	 * inherited authentication runs.
	 */
	private static final String SLO_REQUEST_PARAMTER_ID = "slorequest";

	/**
	 * Set even when the central reply is null, so getUserData asks the central implementation at
	 * most once per instance.
	 */
	boolean isUsernameRequestMade = false;

	CentralUserData userData = null;

	private ICentralAuthentication centralAuthenticationImpl = null;

	@Inject
	public CentralAuthenticationDispatcherHTTPImpl(IIdentityManager theIdentityManager, IAuthenticationManager theAuthenticationManager, IAuthorizationManager theAuthorizationManager, ISessionManager theSessionManager, IConfigurations theConfigurationsManager)
	{
		super(theIdentityManager, theAuthenticationManager, theAuthorizationManager, theSessionManager, theConfigurationsManager);
	}

	/**
	 * The name is taken from the "caimpl" request parameter, then the "caimpl" session attribute,
	 * then the configured default. For example, "Foo" looks up "fooCentralAuthenticationService".
	 * The field stays null, and the lookup is repeated on the next call, if the service is absent
	 * or unregistered, or if no active BASE_AUTHENTICATION feature matches the name
	 * case-insensitively.
	 */
	private ICentralAuthentication getCAImpl()
	{
		if (centralAuthenticationImpl == null) {
			IDIFRequest req = getContext().getRequest();

			String caimpl = (String) req.getParameter("caimpl");
			if (caimpl == null) {
				if (getContext().getSession().getAttribute("caimpl") != null) {
					caimpl = (String) getContext().getSession().getAttribute(
							"caimpl");
				} else {
					caimpl = RemoteAuthConfigurations.getInstance()
							.getCentralAuthentication();
				}
			}

			IService service = DEMRegistryImpl.getRegistry().getService(
					caimpl.toLowerCase() + "CentralAuthenticationService");

			if (service != null) {
				boolean isRegistered = service.isRegistered();

				if (isRegistered) {
					List<IDIFFeature> list = DIFFeatures
							.getImplementations(Feature.BASE_AUTHENTICATION);
					for (IDIFFeature feature : list) {
						if (feature.isActive()
								&& feature.getName().equalsIgnoreCase(caimpl)) {
							centralAuthenticationImpl = (ICentralAuthentication) feature;
							break;
						}
					}
				}

			}
		}
		return centralAuthenticationImpl;
	}

	private CentralUserData getUserData()
	{
		if (!isUsernameRequestMade) {
			CentralUserData userData = getCAImpl().getUserData(getContext());
			if (userData != null) {
				this.userData = userData;
			}
			isUsernameRequestMade = true;
		}
		return userData;
	}

	/**
	 * Active only when an implementation resolved and the request carries no real login. That
	 * means a credential is missing or the password equals "dummyPassword" ignoring case, which is
	 * the value injected by performAuthentication, so that injected login still counts as central.
	 */
	private boolean isCentralAuthenticationActive()
	{
		IDIFRequest req = getContext().getRequest();

		return getCAImpl() != null
				&& (req.getParameter("_user") == null
						|| req.getParameter("_pass") == null || ("dummyPassword")
							.equalsIgnoreCase((String) req.getParameter("_pass")));

	}

	/**
	 * Requires an exact, case-sensitive match with the cached central username; a null id or
	 * missing central data gives false.
	 */
	private boolean isCentralUser(String userId)
	{
		CentralUserData centralUser = getUserData();

		return userId != null && centralUser != null
				&& userId.equals(centralUser.getUsername());
	}

	@Override
	protected IDIFSession logIn(String userID, String suppliedPassword)
			throws AuthenticationManagerException
	{
		if (isCentralAuthenticationActive() && isCentralUser(userID)) {
			// Assumes the session manager also implements ISessionManagerInternal; the supplied
			// password is passed on but not checked.
			ISessionManagerInternal sessionManagerInternal = (ISessionManagerInternal) this.theSessionManager;
			IDIFSession session = sessionManagerInternal
					.logInNoPasswordValidation(getContext().getSession()
							.getSessionID(), userID, suppliedPassword);
			// Storing the implementation name lets later requests resolve the same central
			// implementation through the session attribute.
			session.addAttribute("caimpl", getCAImpl().getName());
			return session;
		} else {
			return super.logIn(userID, suppliedPassword);
		}
	}

	@Override
	protected DispatcherAuthenticationResult performAuthentication()
			throws ControllerException
	{

		// When central authentication is inactive, for example because the request has a real
		// username and password, everything goes to the inherited flow.
		if (isCentralAuthenticationActive()) {
			if (getContext().getSession().isLogged()) {
				if ("true".equals(getContext().getRequest().getParameter(
						SLO_REQUEST_PARAMTER_ID))) {
					getCAImpl().cleanUp(getContext());
					return super.performAuthentication();
				} else {
					// explicit logout requested by a logged user
					if ("true".equals(getContext().getRequest().getParameter(
							"logoutparam"))) {
						String logoutRedirectUrl = (String) getContext().getRequest().getParameter("logoutRedirectUrl");
						
						// The redirect URL is stored in the session only when it is not blank.
						if(StringUtils.isNotBlank(logoutRedirectUrl))
							getContext().getSession().addAttribute("logoutRedirectUrl", logoutRedirectUrl);
						
						// With single logout, the request is only redirected to the central logout
						// and the inherited flow is not run.
						if (getCAImpl().supportSingleLogout(getContext())) {
							performLogoutOnCentral();
							return DispatcherAuthenticationResult.NO_ACTION;
						} else {
	
							// we have a redirect to logout on central so we
							// perform it

							if (getCAImpl().getRedirectLogout(getContext()) != null) {
								performLogoutOnCentral();
								return super.performAuthentication();
							} else {
								// No central logout redirect exists, so the provider name is
								// recorded in the session before the inherited flow continues.
								getContext()
										.getSession()
										.addAttribute(
												"remote_authentication_provider_logout",
												getCAImpl().getName());
								return super.performAuthentication();
							}
						}
					}

				}
			} else // the user is not logged: redirect to the central login
			if ("true".equals(getContext().getRequest()
					.getParameter("loginparam"))) {
				// The central login redirect is placed under "redirectToUrl"; any failure building
				// it is wrapped as a dispatcher authentication error.
				DIFLogger
						.getLogger()
						.debug("Remote Authentication - Performing user login in Central Service...");
				try {
					getContext()
							.getRequest()
							.getParameters()
							.put("redirectToUrl",
									getCAImpl().getRedirectLogin(getContext()));
				} catch (Exception e) {
					throw new ControllerException(
							ControllerExecutionStep.DISPATCHER_AUTHENTICATION,
							e);
				}
			} else if (getUserData() != null
					&& getContext().getSession().getUser() == null) {
				DIFLogger
						.getLogger()
						.debug("Remote Authentication - User is Authenticated in Central Service but not in DIF2. Performing login in DIF2...");
				// The injected pair keeps isCentralAuthenticationActive true through the dummy
				// password, so the inherited login reaches the overridden logIn and
				// validateUserCredentials and skips password checks.
				getContext().getRequest().addParameter("_user",
						getUserData().getUsername());
				getContext().getRequest().addParameter("_pass", "dummyPassword");
				return super.performAuthentication();
			} else { // validate the central user against DIF

				try {

					// Because the password is null, this call takes the central branch of
					// validateUserCredentials, so it only checks that the central username exists
					// locally.
					Boolean invalidUser = getUserData() != null
							&& getUserData().getUsername() != null
							&& !validateUserCredentials(getUserData()
									.getUsername(), null);

					// A logout is requested when the logged local user's id differs from the
					// central username, or when the central user is unknown locally.
					if ((getContext().getSession().getUser() != null
							&& getUserData() != null && !getContext()
							.getSession().getUser().getID()
							.equals(getUserData().getUsername()))
							|| invalidUser) {
						DIFLogger
								.getLogger()
								.warn("Remote Authentication - User is Authenticated in Central Service and maybe on DIF2 but the user doesn't exist in DIF2 or the Central and DIF2 users are not the same...");
						getContext().getRequest()
								.addParameter("logoutparam", "true");
					}

					// An unknown central user gets the same single-logout choice as an explicit
					// logout, but only the NO_ACTION or inherited result can end this branch.
					if (invalidUser) {

						if (getCAImpl().supportSingleLogout(getContext())) {
							performLogoutOnCentral();
							return DispatcherAuthenticationResult.NO_ACTION;
						} else {
							getContext()
									.getSession()
									.addAttribute(
											"remote_authentication_provider_logout",
											getCAImpl().getName());
							return super.performAuthentication();
						}
					}

				} catch (IdentityManagerException identityManagerException) {
					throw new ControllerException(
							ControllerExecutionStep.DISPATCHER_AUTHENTICATION,
							"Could not access identity manager to "
									+ "validate the user's credentials! ",
							new Exception(identityManagerException));
				}
			}
			// Every other active-central case ends here, including a logged user with neither the
			// logout nor the SLO parameter, and a pending login redirect.
			return DispatcherAuthenticationResult.NO_ACTION;
		} else {
			return super.performAuthentication();
		}

	}

	private void performLogoutOnCentral()
	{
		// The redirect may be null when the implementation offers no logout URL; it is stored as
		// given.
		DIFRedirect redirect = getCAImpl().getRedirectLogout(getContext());
		getContext().getRequest().getParameters()
				.put("redirectToUrl", redirect);
	}

	@Override
	protected boolean validateUserCredentials(String userId, String password)
			throws IdentityManagerException, ControllerException
	{
		// For the central user only existence in the identity manager is checked and the password
		// is ignored; any other user gets the inherited credential check.
		if (isCentralAuthenticationActive() && isCentralUser(userId)) {
			return super.getIdentityManager().userExists(userId);
		} else {
			return super.validateUserCredentials(userId, password);
		}
	}

}
