package com.melnevo.service.audit;

/** The languages in which audit exports are written. */
public enum EAuditExportLanguage {

	/** English. */
	ENGLISH,

	/** German. */
	GERMAN;

	/** Returns the text of the given key in this language. */
	public String getMessage(EAuditMessageKey key) {
		if (this == GERMAN) {
			return key.getGerman();
		}
		return key.getEnglish();
	}
}
