package com.melnevo.service.audit;

import java.util.Arrays;
import java.util.List;

/** The tables of an audit export, each with its caption and the metrics it lists. */
public enum EAuditExportTable {

	/** The size of the code. */
	SIZE(EAuditMessageKey.SIZE_TABLE, "Files", "Lines of Code", "Source Lines of Code"),

	/** The redundancy of the code. */
	REDUNDANCY(EAuditMessageKey.REDUNDANCY_TABLE, "Clone Coverage");

	/** The caption. */
	private final EAuditMessageKey caption;

	/** The names of the metrics, one row each. */
	private final List<String> metricNames;

	/** Constructor. */
	EAuditExportTable(EAuditMessageKey caption, String... metricNames) {
		this.caption = caption;
		this.metricNames = Arrays.asList(metricNames);
	}

	/** @see #caption */
	public EAuditMessageKey getCaption() {
		return caption;
	}

	/** @see #metricNames */
	public List<String> getMetricNames() {
		return metricNames;
	}
}
