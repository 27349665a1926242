package pt.bratevex.dif.centralauth.impl;

/**
 * Implementation of a SAML Authentication mechanism with Shibboleth
 *
 */
public class CentralAuthenticationShibboleth extends AbstractCentralAuthenticationSAML {

	/**
	 * Provider name returned by getName; all SAML handling comes from the superclass.
	 */
	public static final String			NAME						= "Shibboleth";
	
	public CentralAuthenticationShibboleth() {

	}

	@Override
	public String getName() {
		return NAME;
	}


}
