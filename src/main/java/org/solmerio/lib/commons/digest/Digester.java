package org.solmerio.lib.commons.digest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.solmerio.lib.commons.string.StringUtils;

/** Creates message digests (hashes) of strings and bytes. */
public class Digester {

	/** Returns a new MD5 message digest. */
	public static MessageDigest getMD5() {
		return getDigest("MD5");
	}

	/** Returns a new message digest of the algorithm, which every Java platform must support. */
	private static MessageDigest getDigest(String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("Every Java platform supports " + algorithm, e);
		}
	}

	/** Returns the MD5 digest of the UTF-8 bytes of the string, as hexadecimal string. */
	public static String createMD5Digest(String content) {
		return createMD5Digest(content.getBytes(StandardCharsets.UTF_8));
	}

	/** Returns the MD5 digest of the bytes, as hexadecimal string. */
	public static String createMD5Digest(byte[] content) {
		return StringUtils.encodeAsHex(createBinaryMD5Digest(content));
	}

	/** Returns the MD5 digest of the bytes. */
	public static byte[] createBinaryMD5Digest(byte[] content) {
		return getMD5().digest(content);
	}

	/** Returns the SHA-1 digest of the bytes. */
	public static byte[] createBinarySHA1Digest(byte[] content) {
		return getDigest("SHA-1").digest(content);
	}

	/** Returns the SHA-256 digest of the UTF-8 bytes of the string, as hexadecimal string. */
	public static String createSHA256Digest(String content) {
		return StringUtils.encodeAsHex(getDigest("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8)));
	}
}
