package com.melnevo.index.external.status;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Summary of the external uploads of one partition: how many there are and how many have errors. */
@ExportToJavaScript
public class ExternalAnalysisPartitionInfo {

	/** The name of the partition. */
	private final String partition;

	/** The number of uploads to the partition. */
	private final int uploadCount;

	/** The number of uploads to the partition that have errors. */
	private final int errorCount;

	/** Constructor. */
	public ExternalAnalysisPartitionInfo(String partition, int uploadCount, int errorCount) {
		this.partition = partition;
		this.uploadCount = uploadCount;
		this.errorCount = errorCount;
	}

	/** Returns the name of the partition. */
	public String getPartition() {
		return partition;
	}

	/** Returns the number of uploads to the partition. */
	public int getUploadCount() {
		return uploadCount;
	}

	/** Returns the number of uploads to the partition that have errors. */
	public int getErrorCount() {
		return errorCount;
	}
}
