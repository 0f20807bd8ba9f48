package org.solmerio.engine.index.license;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Holds the license of this installation. The license is a properties file (location given by the system property
 * {@value #LICENSE_FILE_PROPERTY}, by default {@value #DEFAULT_LICENSE_FILE} in the working directory) with the
 * entries {@code customer}, {@code validFrom} and {@code validTo} (yyyy-MM-dd), {@code users}, {@code audit},
 * {@code languages} (comma separated, empty for all) and {@code signature}: a Base64 SHA256withRSA signature of all
 * other entries (as <code>key=value</code> lines in key order), which is verified with the public key that ships with
 * the product as class path resource {@value #PUBLIC_KEY_RESOURCE}. Without a verified license, there is no license:
 * no analyses run, no users can be added and no language is licensed. The file is read again when it changes.
 */
public class LicenseManager {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** System property giving the license file. */
	public static final String LICENSE_FILE_PROPERTY = "melnevo.license.file";

	/** Default license file (in the working directory). */
	public static final String DEFAULT_LICENSE_FILE = "melnevo.license";

	/** Class path resource of the public key (X.509 encoded) used to verify license signatures. */
	public static final String PUBLIC_KEY_RESOURCE = "/org/solmerio/engine/index/license/license-public-key.der";

	/** The key of the signature entry. */
	private static final String SIGNATURE_KEY = "signature";

	/** The signature algorithm. */
	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	/** The date format of the validity entries. */
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	/** The instance. */
	private static final LicenseManager INSTANCE = new LicenseManager();

	/** The license file. */
	private final File licenseFile;

	/** The verified license, or {@code null}. */
	private License license;

	/** The errors that occurred when reading the license. */
	private final List<String> errors = new ArrayList<>();

	/** The modification time of the license file when it was last read; -1 if never read. */
	private long lastReadModificationTime = -1;

	/** Constructor. */
	private LicenseManager() {
		licenseFile = new File(System.getProperty(LICENSE_FILE_PROPERTY, DEFAULT_LICENSE_FILE)).getAbsoluteFile();
	}

	/** Returns the instance. */
	public static LicenseManager getInstance() {
		return INSTANCE;
	}

	/** Returns the verified license, or {@code null} if there is none. */
	public synchronized License getLicense() {
		reloadIfChanged();
		return license;
	}

	/** Returns the location of the license file. */
	public String getLicenseLocation() {
		return licenseFile.getPath();
	}

	/** Returns the errors that occurred when reading the license. */
	public synchronized List<String> getErrors() {
		reloadIfChanged();
		return new ArrayList<>(errors);
	}

	/** Returns whether the language is covered by a valid license. */
	public boolean isLicensed(ELanguage language) {
		License currentLicense = getLicense();
		return currentLicense != null && currentLicense.isValid() && currentLicense.covers(language);
	}

	/** Returns whether the given number of users exceeds the license (always true without a valid license). */
	public boolean isUserLimitExceeded(int userCount) {
		License currentLicense = getLicense();
		return currentLicense == null || !currentLicense.isValid() || userCount > currentLicense.getNumUsers();
	}

	/** Reads the license file if it changed since it was last read. */
	private void reloadIfChanged() {
		long modificationTime = 0;
		if (licenseFile.isFile()) {
			modificationTime = licenseFile.lastModified();
		}
		if (modificationTime == lastReadModificationTime) {
			return;
		}
		lastReadModificationTime = modificationTime;
		license = null;
		errors.clear();
		if (modificationTime == 0) {
			errors.add("No license file found at " + licenseFile.getPath());
			return;
		}
		try {
			license = readLicense();
		} catch (IOException | GeneralSecurityException | ParseException | IllegalArgumentException e) {
			errors.add("Invalid license: " + e.getMessage());
			LOGGER.error("Could not read license from " + licenseFile.getPath() + ": " + e.getMessage());
		}
	}

	/** Reads and verifies the license file. */
	private License readLicense() throws IOException, GeneralSecurityException, ParseException {
		Properties properties = new Properties();
		properties.load(new StringReader(Files.readString(licenseFile.toPath(), StandardCharsets.UTF_8)));
		String signature = properties.getProperty(SIGNATURE_KEY);
		if (signature == null) {
			throw new IllegalArgumentException("The license is not signed");
		}
		verifySignature(createSignedText(properties), signature.trim());

		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		Date validFrom = dateFormat.parse(getRequired(properties, "validFrom"));
		Date validTo = dateFormat.parse(getRequired(properties, "validTo"));
		int users = Integer.parseInt(getRequired(properties, "users"));
		boolean audit = Boolean.parseBoolean(properties.getProperty("audit", "false").trim());
		Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);
		for (String language : properties.getProperty("languages", "").split(",")) {
			if (!language.isBlank()) {
				languages.add(ELanguage.valueOf(language.trim()));
			}
		}
		return new License(properties.getProperty("customer", ""), validFrom, validTo, users, audit, languages,
				signature.trim());
	}

	/** Returns the text covered by the signature: all entries but the signature as key=value lines in key order. */
	private static String createSignedText(Properties properties) {
		StringBuilder text = new StringBuilder();
		for (String key : new TreeSet<>(properties.stringPropertyNames())) {
			if (!SIGNATURE_KEY.equals(key)) {
				text.append(key).append('=').append(properties.getProperty(key).trim()).append('\n');
			}
		}
		return text.toString();
	}

	/** Verifies the signature of the text with the public key of the product. */
	private static void verifySignature(String text, String signatureString) throws IOException,
			GeneralSecurityException {
		PublicKey publicKey;
		try (InputStream keyStream = LicenseManager.class.getResourceAsStream(PUBLIC_KEY_RESOURCE)) {
			if (keyStream == null) {
				throw new GeneralSecurityException("No license verification key installed");
			}
			publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyStream.readAllBytes()));
		}
		Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
		verifier.initVerify(publicKey);
		verifier.update(text.getBytes(StandardCharsets.UTF_8));
		if (!verifier.verify(Base64.getDecoder().decode(signatureString))) {
			throw new GeneralSecurityException("The license signature is not valid");
		}
	}

	/** Returns the trimmed value of a required entry. */
	private static String getRequired(Properties properties, String key) {
		String value = properties.getProperty(key);
		if (value == null) {
			throw new IllegalArgumentException("Missing license entry " + key);
		}
		return value.trim();
	}
}
