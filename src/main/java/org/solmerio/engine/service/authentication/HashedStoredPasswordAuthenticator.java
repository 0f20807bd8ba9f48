package org.solmerio.engine.service.authentication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Authenticator that stores a salted hash of the password (PBKDF2 with
 * HMAC-SHA256) with the user.
 */
public class HashedStoredPasswordAuthenticator implements IUserAuthenticator {

	/** The identifier of this authenticator. */
	public static final String IDENTIFIER = "HashedStored";

	/** The algorithm used for hashing. */
	private static final String ALGORITHM = "PBKDF2WithHmacSHA256";

	/** The number of iterations of the hash function. */
	private static final int ITERATIONS = 100_000;

	/** The length of the salt in bytes. */
	private static final int SALT_LENGTH = 16;

	/** The length of the hash in bits. */
	private static final int HASH_LENGTH_BITS = 256;

	/** The random generator for salts. */
	private static final SecureRandom RANDOM = new SecureRandom();

	/** {@inheritDoc} */
	@Override
	public String getAuthenticatorIdentifier() {
		return IDENTIFIER;
	}

	/** {@inheritDoc} */
	@Override
	public String generateNewAuthenticator(String password) {
		return IDENTIFIER + ":" + hash(password);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isValidPassword(String authenticatorDefinition, String password) {
		String[] parts = authenticatorDefinition.substring(IDENTIFIER.length() + 1).split("\\$");
		return parts.length == 3 && MessageDigest.isEqual(Base64.getDecoder().decode(parts[2]),
				pbkdf2(password, Base64.getDecoder().decode(parts[1]), Integer.parseInt(parts[0])));
	}

	/**
	 * Returns a salted hash of the password in the form
	 * "&lt;iterations&gt;$&lt;salt&gt;$&lt;hash&gt;" (salt and hash Base64 encoded).
	 */
	public static String hash(String password) {
		byte[] salt = new byte[SALT_LENGTH];
		RANDOM.nextBytes(salt);
		return ITERATIONS + "$" + Base64.getEncoder().encodeToString(salt) + "$"
				+ Base64.getEncoder().encodeToString(pbkdf2(password, salt, ITERATIONS));
	}

	/** Computes the PBKDF2 hash of the password. */
	private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, HASH_LENGTH_BITS);
		try {
			return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			throw new IllegalStateException("Password hashing with " + ALGORITHM + " is not available", e);
		} finally {
			spec.clearPassword();
		}
	}
}
