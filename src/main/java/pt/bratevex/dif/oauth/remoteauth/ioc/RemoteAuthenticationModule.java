/*
 * Registers the remote-authentication classes with the IoC container when the framework configures
 * its modules. Five sign-in providers share the IDIFFeatureAlternativeAuthentication interface and
 * are told apart by their binding ids. The module also adds the OAuth interceptor, the OAuth
 * feature and the default IRemoteUserBusinessData implementation.
 */
package pt.bratevex.dif.oauth.remoteauth.ioc;

import pt.bratevex.dif.controller.interceptors.IDIFInterceptorDispatcher;
import pt.bratevex.dif.controller.interfaces.IDIFFeature;
import pt.bratevex.dif.features.IDIFFeatureAlternativeAuthentication;
import pt.bratevex.dif.oauth.remoteauth.IRemoteUserBusinessData;
import pt.bratevex.dif.oauth.remoteauth.RemoteUserBusinessDataDefaultImpl;
import pt.bratevex.dif.oauth.remoteauth.impl.OAuthDIFInterceptorAuthentication;
import pt.bratevex.dif.oauth.remoteauth.impl.OAuthFeature;
import pt.bratevex.dif.oauth.remoteauth.impl.custom.CustomRemoteAuth;
import pt.bratevex.dif.oauth.remoteauth.impl.facebook.FacebookRemoteAuth;
import pt.bratevex.dif.oauth.remoteauth.impl.google.GoogleRemoteAuth;
import pt.bratevex.dif.oauth.remoteauth.impl.microsoft.MicrosoftAzureRemoteAuth;
import pt.bratevex.dif.oauth.remoteauth.impl.netpa.NetpaRemoteAuth;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

public class RemoteAuthenticationModule implements IIoCModule {

	public void configure(IoCBinder binder) {

		// Google's id comes from its ID constant, "Google", which also appears as the provider
		// parameter in its callback URL. The other providers use literal ids, so a renamed
		// provider ID would need its string here changed too.
		binder.bind(IDIFFeatureAlternativeAuthentication.class, GoogleRemoteAuth.class).withId(GoogleRemoteAuth.ID);
		binder.bind(IDIFFeatureAlternativeAuthentication.class, FacebookRemoteAuth.class).withId("Facebook");
		binder.bind(IDIFFeatureAlternativeAuthentication.class, CustomRemoteAuth.class).withId("Custom");
		binder.bind(IDIFFeatureAlternativeAuthentication.class, NetpaRemoteAuth.class).withId("Netpa");
		binder.bind(IDIFFeatureAlternativeAuthentication.class, MicrosoftAzureRemoteAuth.class).withId("Azure");
		
		// The interceptor's id is its simple class name, "OAuthDIFInterceptorAuthentication".
		binder.bind(IDIFInterceptorDispatcher.class, OAuthDIFInterceptorAuthentication.class).withId(OAuthDIFInterceptorAuthentication.class.getSimpleName());
		// These last two bindings carry no id.
		binder.bind(IDIFFeature.class, OAuthFeature.class);
		binder.bind(IRemoteUserBusinessData.class, RemoteUserBusinessDataDefaultImpl.class);
	}

}
