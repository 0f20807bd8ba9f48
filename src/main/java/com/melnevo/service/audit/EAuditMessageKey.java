package com.melnevo.service.audit;

/** The texts of the audit exports, in each {@link EAuditExportLanguage}. */
public enum EAuditMessageKey {

	/** The label of the analysed project. */
	APPLICATION_PROJECT("Project", "Projekt"),

	/** The heading of the metric column. */
	METRIC("Metric", "Metrik"),

	/** The caption of the size table. */
	SIZE_TABLE("Size of the code", "Umfang des Codes"),

	/** The caption of the redundancy table. */
	REDUNDANCY_TABLE("Redundancy of the code", "Redundanz des Codes");

	/** The English text. */
	private final String english;

	/** The German text. */
	private final String german;

	/** Constructor. */
	EAuditMessageKey(String english, String german) {
		this.english = english;
		this.german = german;
	}

	/** @see #english */
	public String getEnglish() {
		return english;
	}

	/** @see #german */
	public String getGerman() {
		return german;
	}
}
