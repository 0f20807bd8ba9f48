package org.solmerio.engine.service.authentication;

/** The single sign-on authenticators, with the name of the server option holding their configuration. */
public enum ESsoAuthenticatorType {

	/** Login via a GitHub application. */
	GITHUB("auth.github.application");

	/** The name of the server option holding the configuration. */
	private final String optionName;

	/** Constructor. */
	private ESsoAuthenticatorType(String optionName) {
		this.optionName = optionName;
	}

	/** Returns the name of the server option holding the configuration. */
	public String getOptionName() {
		return optionName;
	}
}
