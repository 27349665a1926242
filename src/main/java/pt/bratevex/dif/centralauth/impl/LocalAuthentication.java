/*
 * Local sign-in that is not delegated to an external provider. The change-password, recovery and
 * registration flags are read from LocalAuthenticationConfigurations. The mechanism counts as
 * active when either of two checks in the parent class passes.
 */
package pt.bratevex.dif.centralauth.impl;

import pt.bratevex.dif.centralauth.configurations.LocalAuthenticationConfigurations;

public class LocalAuthentication extends AbstractAuthentication {

	public static final String NAME = "LOCAL";

	@Override
	public Boolean getChangePasswordAvailable() {
		return LocalAuthenticationConfigurations.getInstance().getAllowChangePassword();
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Boolean getRecoverPasswordAvailable() {
		return LocalAuthenticationConfigurations.getInstance().getAllowRecoverPassword();
	}

	@Override
	public Boolean getRegistrationAvailable() {
		return LocalAuthenticationConfigurations.getInstance().getAllowRegistration();
	}

	@Override
	public Boolean isActive() {
		// Either parent check is enough: the general active flag or the local-authentication flag.
		return (super.isActive() || super.isLocalAuthenticationActive());
	}

	@Override
	public Boolean isLocal() {
		return true;
	}

}
