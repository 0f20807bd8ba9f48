package org.solmerio.engine.persistence.store.crypto;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Holds the keys used for encrypting stores with the option {@link EStorageOption#ENCRYPTED} (and
 * backups of them), and encrypts and decrypts data with AES.
 * <p>
 * The primary key is used for encryption. Alternative keys are only tried when decrypting data
 * written with an older key.
 */
public class EncryptedStorageHandler {

	/**
	 * The cipher used. It is authenticated, so decrypting with a wrong key always fails instead of
	 * now and then yielding garbage; the search over the alternative keys relies on that.
	 */
	private static final String CIPHER = "AES/GCM/NoPadding";

	/** Length of the initialization vector, which precedes the encrypted data. */
	private static final int IV_LENGTH = 12;

	/** Length of the authentication tag in bits. */
	private static final int TAG_LENGTH_BITS = 128;

	/** Length of derived keys in bits. */
	private static final int KEY_LENGTH_BITS = 256;

	/** Iterations of the key derivation. */
	private static final int KEY_DERIVATION_ITERATIONS = 65536;

	/** Salt of the key derivation. */
	private static final byte[] KEY_DERIVATION_SALT = "storage-encryption".getBytes(StandardCharsets.UTF_8);

	/** Source of the initialization vectors. */
	private static final SecureRandom RANDOM = new SecureRandom();

	/** The key used for encryption. */
	private static SecretKeySpec primaryKey;

	/** Further keys tried for decryption. */
	private static final List<SecretKeySpec> ALTERNATIVE_KEYS = new ArrayList<>();

	/** Derives an AES key from the password. */
	public static SecretKeySpec createKey(String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), KEY_DERIVATION_SALT, KEY_DERIVATION_ITERATIONS,
				KEY_LENGTH_BITS);
		try {
			return new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
		} finally {
			spec.clearPassword();
		}
	}

	/** Derives an AES key from the (trimmed) contents of the key file. */
	public static SecretKeySpec createKey(File keyFile)
			throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
		return createKey(new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.UTF_8).trim());
	}

	/** Sets the key used for encryption. */
	public static synchronized void setPrimaryKey(SecretKeySpec key) {
		primaryKey = key;
	}

	/** Returns the key used for encryption. */
	public static synchronized SecretKeySpec getPrimaryKey() {
		return primaryKey;
	}

	/** Adds a further key tried for decryption. */
	public static synchronized void addAlternativeKey(SecretKeySpec key) {
		if (!key.equals(primaryKey) && !ALTERNATIVE_KEYS.contains(key)) {
			ALTERNATIVE_KEYS.add(key);
		}
	}

	/** Returns all keys, the primary key first. */
	public static synchronized List<SecretKeySpec> getAllKeys() {
		List<SecretKeySpec> keys = new ArrayList<>();
		if (primaryKey != null) {
			keys.add(primaryKey);
		}
		keys.addAll(ALTERNATIVE_KEYS);
		return keys;
	}

	/** Returns whether the store of the schema entry is encrypted. */
	public static boolean isEncrypted(SchemaEntry schemaEntry) {
		return schemaEntry != null && schemaEntry.usesOption(EStorageOption.ENCRYPTED);
	}

	/** Encrypts the data with the key. The result starts with a random initialization vector. */
	public static byte[] encrypt(byte[] data, SecretKeySpec key) throws StorageException {
		if (key == null) {
			throw new StorageException("No encryption key configured");
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
			byte[] encrypted = cipher.doFinal(data);
			byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return result;
		} catch (GeneralSecurityException e) {
			throw new StorageException("Encryption failed: " + e.getMessage(), e);
		}
	}

	/** Decrypts data written by {@link #encrypt(byte[], SecretKeySpec)} with the key. */
	public static byte[] decrypt(byte[] data, SecretKeySpec key) throws StorageException {
		if (key == null) {
			throw new StorageException("No decryption key given");
		}
		if (data.length < IV_LENGTH) {
			throw new StorageException("Encrypted data is too short");
		}
		try {
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
			return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			throw new StorageException("Decryption failed: " + e.getMessage(), e);
		}
	}

	/** Decrypts the data with the first key (primary key first) that succeeds. */
	/* package */ static byte[] decryptWithAnyKey(byte[] data) throws StorageException {
		StorageException lastFailure = new StorageException("No encryption key configured");
		for (SecretKeySpec key : getAllKeys()) {
			try {
				return decrypt(data, key);
			} catch (StorageException e) {
				lastFailure = e;
			}
		}
		throw lastFailure;
	}
}
