/* Stand-in for Atlassian JWT (com.atlassian.jwt), which no public Maven repository serves; the JWT work is done by Nimbus JOSE+JWT. Only the members that the code calls. */
package com.atlassian.jwt.reader;

/** Decides which token issuers are accepted. */
public interface JwtIssuerValidator {

	/** Returns whether tokens of the given issuer are accepted. */
	boolean isValid(String issuer);
}
