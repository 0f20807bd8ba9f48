package org.solmerio.engine.index.license;

import java.io.Serializable;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * A license whose signature has been verified by the {@link LicenseManager}: the period of validity, the number of
 * users, whether audit features are included and the licensed languages.
 */
public class License implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The licensee. */
	private final String customer;

	/** Start of validity. */
	private final Date validFrom;

	/** End of validity. */
	private final Date validTo;

	/** The number of users. */
	private final int numUsers;

	/** Whether audit features are licensed. */
	private final boolean audit;

	/** The licensed languages; empty means all languages. */
	private final Set<ELanguage> languages;

	/** The signature of the license (Base64), which also identifies it. */
	private final String signatureString;

	/** Creates a license. Only the {@link LicenseManager} creates licenses, after verifying the signature. */
	/* package */License(String customer, Date validFrom, Date validTo, int numUsers, boolean audit,
			Set<ELanguage> languages, String signatureString) {
		this.customer = customer;
		this.validFrom = new Date(validFrom.getTime());
		this.validTo = new Date(validTo.getTime());
		this.numUsers = numUsers;
		this.audit = audit;
		if (languages.isEmpty()) {
			this.languages = EnumSet.noneOf(ELanguage.class);
		} else {
			this.languages = EnumSet.copyOf(languages);
		}
		this.signatureString = signatureString;
	}

	/** Returns the licensee. */
	public String getCustomer() {
		return customer;
	}

	/** Returns the start of validity. */
	public Date getValidFrom() {
		return new Date(validFrom.getTime());
	}

	/** Returns the end of validity. */
	public Date getValidTo() {
		return new Date(validTo.getTime());
	}

	/** Returns the number of users. */
	public int getNumUsers() {
		return numUsers;
	}

	/** Returns whether audit features are licensed. */
	public boolean isAudit() {
		return audit;
	}

	/** Returns the signature (Base64). */
	public String getSignatureString() {
		return signatureString;
	}

	/** Returns whether the current time is within the period of validity. */
	public boolean isValid() {
		Date now = new Date();
		return !now.before(validFrom) && !now.after(validTo);
	}

	/** Returns whether the language is licensed. */
	public boolean covers(ELanguage language) {
		return languages.isEmpty() || languages.contains(language);
	}
}
