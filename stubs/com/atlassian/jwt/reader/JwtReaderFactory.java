/* Stand-in for Atlassian JWT (com.atlassian.jwt), which no public Maven repository serves; the JWT work is done by Nimbus JOSE+JWT. Only the members that the code calls. */
package com.atlassian.jwt.reader;

import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtParseException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;

/** Creates the reader for the issuer of a token. */
public interface JwtReaderFactory {

	/** Returns a reader for the issuer named in the given token. */
	JwtReader getReader(String jwt)
			throws JwtParseException, JwtUnknownIssuerException, JwtIssuerLacksSharedSecretException;
}
