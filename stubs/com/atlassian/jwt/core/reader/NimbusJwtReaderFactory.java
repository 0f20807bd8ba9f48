/* Stand-in for Atlassian JWT (com.atlassian.jwt), which no public Maven repository serves; the JWT work is done by Nimbus JOSE+JWT. Only the members that the code calls. */
package com.atlassian.jwt.core.reader;

import com.atlassian.jwt.Jwt;
import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtParseException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;
import com.atlassian.jwt.exception.JwtVerificationException;
import com.atlassian.jwt.reader.JwtIssuerSharedSecretService;
import com.atlassian.jwt.reader.JwtIssuerValidator;
import com.atlassian.jwt.reader.JwtReader;
import com.atlassian.jwt.reader.JwtReaderFactory;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;
import java.util.Date;

/** Reads HMAC-signed tokens with Nimbus JOSE+JWT, checking the issuer and the secret shared with it. */
public class NimbusJwtReaderFactory implements JwtReaderFactory {

	/** Decides which issuers are accepted. */
	private final JwtIssuerValidator issuerValidator;

	/** Provides the secrets shared with the issuers. */
	private final JwtIssuerSharedSecretService secretService;

	/** Constructor. */
	public NimbusJwtReaderFactory(JwtIssuerValidator issuerValidator, JwtIssuerSharedSecretService secretService) {
		this.issuerValidator = issuerValidator;
		this.secretService = secretService;
	}

	/** {@inheritDoc} */
	@Override
	public JwtReader getReader(String jwt)
			throws JwtParseException, JwtUnknownIssuerException, JwtIssuerLacksSharedSecretException {
		String issuer;
		try {
			issuer = SignedJWT.parse(jwt).getJWTClaimsSet().getIssuer();
		} catch (ParseException e) {
			throw new JwtParseException(e.getMessage(), e);
		}
		if (issuer == null || !issuerValidator.isValid(issuer)) {
			throw new JwtUnknownIssuerException("Unknown issuer: " + issuer, null);
		}
		String secret = secretService.getSharedSecret(issuer);
		return (token, requiredClaims) -> verify(token, secret);
	}

	/** Verifies signature and expiry of the given token with the given secret. */
	private static Jwt verify(String token, String secret)
			throws JwtParseException, JwtVerificationException {
		try {
			SignedJWT signedJwt = SignedJWT.parse(token);
			if (!signedJwt.verify(new MACVerifier(secret))) {
				throw new JwtVerificationException("Invalid signature", null);
			}
			Date expiration = signedJwt.getJWTClaimsSet().getExpirationTime();
			if (expiration != null && expiration.before(new Date())) {
				throw new JwtVerificationException("Token expired at " + expiration, null);
			}
		} catch (ParseException e) {
			throw new JwtParseException(e.getMessage(), e);
		} catch (JOSEException e) {
			throw new JwtVerificationException(e.getMessage(), e);
		}
		return new Jwt();
	}
}
