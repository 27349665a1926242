/*
 * Base behaviour for an authentication feature. It decides whether this feature is the active
 * central authentication by comparing getName with the configured central authentication name. It
 * gates change-password, recover-password and registration by combining a subclass flag with HTTP
 * controller configuration, and for the two password operations also with whether the identity
 * manager is read-only. The identity manager is looked up lazily from the IoC registry and cached
 * statically, so all subclasses share one instance.
 */
package pt.bratevex.dif.centralauth.impl;

import pt.bratevex.dif.RemoteAuthConfigurations;
import pt.bratevex.dif.controller.http.HTTPControllerConfiguration;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.features.IDIFFeatureBaseAuthentication;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.common.StringUtils;

public abstract class AbstractAuthentication implements IDIFFeatureBaseAuthentication {

	/**
	 * Shared by every subclass; stays null until the first getIdentityManager call fills it from
	 * the registry.
	 */
	private static IIdentityManager identityManager = null;

	/**
	 * Get the identity manager, resolving it from the IoC registry on first use
	 * @return the identity manager
	 */
	public static IIdentityManager getIdentityManager(){
		if(identityManager == null){
			identityManager = DIFIoCRegistry.getRegistry().getImplementation(IIdentityManager.class);
		}
		return identityManager;
	}

	public String getCSSClass() {
		return null;
	}

	protected abstract Boolean getChangePasswordAvailable();


	public String getDescription() {
		return getName();
	}

	protected abstract Boolean getRecoverPasswordAvailable();

	protected abstract Boolean getRegistrationAvailable();

	/**
	 * True only when a central authentication name is configured and equals getName exactly
	 * (case-sensitive); getName must not return null.
	 */
	public Boolean isActive() {
		return RemoteAuthConfigurations.getInstance().getCentralAuthentication() != null &&
			   getName().equals(RemoteAuthConfigurations.getInstance().getCentralAuthentication());
	}

	public Boolean isChangePasswordAvailable() throws IdentityManagerException {
		// The subclass flag is unboxed, so it must not be null; && short-circuits, so the identity
		// manager is only looked up when the flag and a non-empty page ID both hold.
		return getChangePasswordAvailable() &&
			   HTTPControllerConfiguration.getInstance().getChangePasswordID() != null && !"".equals(HTTPControllerConfiguration.getInstance().getChangePasswordID()) &&
			   !getIdentityManager().isReadOnly();
	}

	@Override
	public boolean isExclusiveAuthentication() {
		return true;
	}

	/**
	 * Local authentication counts as active exactly when no central authentication name is
	 * configured.
	 */
	protected final Boolean isLocalAuthenticationActive() {
		return StringUtils.isEmpty(RemoteAuthConfigurations.getInstance().getCentralAuthentication());
	}

	public Boolean isRecoverPasswordAvailable() throws IdentityManagerException {
		return getRecoverPasswordAvailable() &&
			   HTTPControllerConfiguration.getInstance().getRecoveryPasswordID() != null && !"".equals(HTTPControllerConfiguration.getInstance().getRecoveryPasswordID()) &&
			   !getIdentityManager().isReadOnly();
	}

	public Boolean isRegistrationAvailable() {
		// Unlike the password operations, registration ignores whether the identity manager is
		// read-only.
		return getRegistrationAvailable() &&
			   HTTPControllerConfiguration.getInstance().getRegistrationActive();
	}


}
