package com.melnevo.index.repository.artifact_store;

/**
 * The kinds of scans of an artifact store.
 */
public enum EArtifactStoreScanType {

	/** All artifacts are scanned. */
	FULL_SCAN,

	/** Only artifacts changed since the last scan are scanned. */
	INCREMENTAL_SCAN
}
