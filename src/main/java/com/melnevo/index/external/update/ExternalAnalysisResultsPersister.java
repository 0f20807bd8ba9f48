package com.melnevo.index.external.update;

/**
 * Persists the results of external analysis uploads. The findings of an upload partition are stored in their own
 * partition of the findings index, whose name is the upload partition with the prefix {@value #EXTERNAL_PREFIX}.
 */
public class ExternalAnalysisResultsPersister {

	/** Prefix of the findings index partitions holding the findings of upload partitions. */
	public static final String EXTERNAL_PREFIX = "external:";

	/** Returns the findings index partition that holds the findings of the given upload partition. */
	public static String makeExternalFindingsPartition(String uploadPartition) {
		return EXTERNAL_PREFIX + uploadPartition;
	}
}
