/*
 * Reports three fixed request parameter names, RelayState, SAMLRequest and SAMLResponse, through
 * the IDIFTrustedParameters interface.
 */
package pt.bratevex.dif.centralauth.controller.http;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.controller.interfaces.IDIFTrustedParameters;

public class CentralAuthenticationTrustedParameters implements IDIFTrustedParameters {

	/**
	 * Static, so it is filled once when the class loads and shared by every instance.
	 */
	private static List<String> trustedParameters = new ArrayList<String>();
	
	static {
		trustedParameters.add("RelayState");
		trustedParameters.add("SAMLRequest");
		trustedParameters.add("SAMLResponse");
	}
	
	@Override
	public List<String> getTrustedParameters() {
		
		// Callers get the shared list itself, so any change they make affects every instance.
		return trustedParameters;
	}

}
