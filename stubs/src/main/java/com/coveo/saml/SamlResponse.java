// Stand-in for the com.coveo.saml client library (a fork no registry serves): a validated SAML response.
package com.coveo.saml;

import java.util.Map;

import org.opensaml.saml2.core.Assertion;

public class SamlResponse {

	private final Assertion assertion;
	private final boolean signed;
	private final Map<String, Object> userAttributes;

	SamlResponse(Assertion assertion, boolean signed, Map<String, Object> userAttributes) {
		this.assertion = assertion;
		this.signed = signed;
		this.userAttributes = userAttributes;
	}

	public Assertion getAssertion() {
		return assertion;
	}

	public String getNameID() {
		return assertion.getSubject() == null || assertion.getSubject().getNameID() == null ? null : assertion.getSubject()
				.getNameID().getValue();
	}

	public Map<String, Object> getUserAttributes() {
		return userAttributes;
	}

	public boolean isSigned() {
		return signed;
	}
}
