// Stand-in for the DIF host framework: the HTTP controller's settings (dif2 / Controller/HTTP).
package pt.bratevex.dif.controller.http;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigSectionID;

@ConfigID("dif2")
@ConfigSectionID("Controller/HTTP")
public class HTTPControllerConfiguration {

	private String listenerName, homeStageID, loginStageID, changePasswordID, recoveryPasswordID;

	private Boolean registrationActive;

	/** Read from the settings on each call. */
	public static HTTPControllerConfiguration getInstance() {
		try {
			return DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class).readConfiguration(HTTPControllerConfiguration.class);
		} catch (ConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	@ConfigDefault("page")
	public String getListenerName() {
		return listenerName;
	}

	public void setListenerName(String listenerName) {
		this.listenerName = listenerName;
	}

	@ConfigDefault("difhomestage")
	public String getHomeStageID() {
		return homeStageID;
	}

	public void setHomeStageID(String homeStageID) {
		this.homeStageID = homeStageID;
	}

	@ConfigDefault("LoginStage")
	public String getLoginStageID() {
		return loginStageID;
	}

	public void setLoginStageID(String loginStageID) {
		this.loginStageID = loginStageID;
	}

	@ConfigDefault("ChangePassword")
	public String getChangePasswordID() {
		return changePasswordID;
	}

	public void setChangePasswordID(String changePasswordID) {
		this.changePasswordID = changePasswordID;
	}

	@ConfigDefault("RecoverPassword")
	public String getRecoveryPasswordID() {
		return recoveryPasswordID;
	}

	public void setRecoveryPasswordID(String recoveryPasswordID) {
		this.recoveryPasswordID = recoveryPasswordID;
	}

	@ConfigDefault("true")
	public Boolean getRegistrationActive() {
		return registrationActive;
	}

	public void setRegistrationActive(Boolean registrationActive) {
		this.registrationActive = registrationActive;
	}
}
