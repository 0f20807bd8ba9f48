/* Stand-in for Atlassian JWT (com.atlassian.jwt), which no public Maven repository serves; the JWT work is done by Nimbus JOSE+JWT. Only the members that the code calls. */
package com.atlassian.jwt.exception;

/** The token names an issuer that is not known. */
public class JwtUnknownIssuerException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public JwtUnknownIssuerException(String message, Throwable cause) {
		super(message, cause);
	}
}
