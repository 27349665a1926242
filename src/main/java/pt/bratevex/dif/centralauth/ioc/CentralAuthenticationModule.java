/*
 * Registers the central authentication implementations in the IoC binder: the HTTP dispatcher,
 * session manager, trusted parameters, feature and default business user validation, plus five
 * base authentication mechanisms, each bound under its own id.
 */
package pt.bratevex.dif.centralauth.ioc;

import pt.bratevex.dif.centralauth.controller.http.CentralAuthenticationDispatcherHTTPImpl;
import pt.bratevex.dif.centralauth.controller.http.CentralAuthenticationTrustedParameters;
import pt.bratevex.dif.centralauth.controller.security.managers.impl.CentralAuthenticationSessionManagerImpl;
import pt.bratevex.dif.centralauth.impl.CentralAuthenticationAutenticacaoGov;
import pt.bratevex.dif.centralauth.impl.CentralAuthenticationCAS;
import pt.bratevex.dif.centralauth.impl.CentralAuthenticationFeature;
import pt.bratevex.dif.centralauth.impl.CentralAuthenticationShibboleth;
import pt.bratevex.dif.centralauth.impl.CentralAuthenticationSimpleSAMLphp;
import pt.bratevex.dif.centralauth.impl.DefaultBusinessUserValidationImpl;
import pt.bratevex.dif.centralauth.impl.LocalAuthentication;
import pt.bratevex.dif.centralauth.interfaces.ICentralAuthenticationBusinessUserValidation;
import pt.bratevex.dif.controller.interfaces.IDIFDispatcher;
import pt.bratevex.dif.controller.interfaces.IDIFFeature;
import pt.bratevex.dif.controller.interfaces.IDIFTrustedParameters;
import pt.bratevex.dif.controller.security.managers.ISessionManager;
import pt.bratevex.dif.features.IDIFFeatureBaseAuthentication;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

public class CentralAuthenticationModule implements IIoCModule {

	@Override
	public void configure(IoCBinder binder) {
		// The dispatcher binding carries the id "http", and this binding and the session manager
		// binding are the only ones here chained with override().
		binder.bind(IDIFDispatcher.class, CentralAuthenticationDispatcherHTTPImpl.class).withId("http").override();
		binder.bind(ISessionManager.class, CentralAuthenticationSessionManagerImpl.class).override();
		binder.bind(IDIFTrustedParameters.class, CentralAuthenticationTrustedParameters.class);
		// The feature and trusted parameter bindings carry no id, so each is the single unnamed
		// implementation that this module registers for its interface.
		binder.bind(IDIFFeature.class, CentralAuthenticationFeature.class);
		binder.bind(ICentralAuthenticationBusinessUserValidation.class, DefaultBusinessUserValidationImpl.class);

		// All five mechanisms share the IDIFFeatureBaseAuthentication interface, so the id string
		// (CAS, simpleSAMLphp, Shibboleth, AutenticacaoGov, LOCAL) is the only thing that tells
		// them apart when resolving by id; a lookup must use the exact spelling given here.
		binder.bind(IDIFFeatureBaseAuthentication.class, CentralAuthenticationCAS.class).withId("CAS");
		binder.bind(IDIFFeatureBaseAuthentication.class, CentralAuthenticationSimpleSAMLphp.class).withId("simpleSAMLphp");
		binder.bind(IDIFFeatureBaseAuthentication.class, CentralAuthenticationShibboleth.class).withId("Shibboleth");
		binder.bind(IDIFFeatureBaseAuthentication.class, CentralAuthenticationAutenticacaoGov.class).withId("AutenticacaoGov");
		binder.bind(IDIFFeatureBaseAuthentication.class, LocalAuthentication.class).withId("LOCAL");
	}
}
