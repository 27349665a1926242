package pt.bratevex.dif.centralauth.impl;

/**
 * Implementation of a SAML Authentication mechanism with simpleSAMLphp
 *
 */
public class CentralAuthenticationSimpleSAMLphp extends AbstractCentralAuthenticationSAML {

	/**
	 * Provider name returned by getName; all SAML behaviour is inherited from the superclass.
	 */
	public static final String			NAME						= "simpleSAMLphp";

	public CentralAuthenticationSimpleSAMLphp() {

	}

	@Override
	public String getName() {
		return NAME;
	}

}
