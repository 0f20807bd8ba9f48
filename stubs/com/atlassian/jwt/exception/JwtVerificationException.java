/* Stand-in for Atlassian JWT (com.atlassian.jwt), which no public Maven repository serves; the JWT work is done by Nimbus JOSE+JWT. Only the members that the code calls. */
package com.atlassian.jwt.exception;

/** The token's signature or claims could not be verified. */
public class JwtVerificationException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public JwtVerificationException(String message, Throwable cause) {
		super(message, cause);
	}
}
