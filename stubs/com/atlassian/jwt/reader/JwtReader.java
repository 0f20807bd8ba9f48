/* Stand-in for Atlassian JWT (com.atlassian.jwt), which no public Maven repository serves; the JWT work is done by Nimbus JOSE+JWT. Only the members that the code calls. */
package com.atlassian.jwt.reader;

import com.atlassian.jwt.Jwt;
import com.atlassian.jwt.exception.JwtParseException;
import com.atlassian.jwt.exception.JwtVerificationException;

import java.util.Map;

/** Reads and verifies tokens of one issuer. */
public interface JwtReader {

	/** Verifies the signature and expiry of the given token and returns it. */
	Jwt readAndVerify(String jwt, Map<String, ?> requiredClaims) throws JwtParseException, JwtVerificationException;
}
