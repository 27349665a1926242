// Stand-in for the DIF host framework: a base authentication feature and the account options it allows.
package pt.bratevex.dif.features;

import pt.bratevex.dif.exception.security.IdentityManagerException;

public interface IDIFFeatureBaseAuthentication extends IDIFFeature {

	String getCSSClass();

	String getDescription();

	Boolean isChangePasswordAvailable() throws IdentityManagerException;

	Boolean isRecoverPasswordAvailable() throws IdentityManagerException;

	Boolean isRegistrationAvailable();

	boolean isExclusiveAuthentication();

	Boolean isLocal();
}
