package org.solmerio.engine.persistence.index.schema;

/** Index and storage system options. */
public enum EStorageOption {
	/** Compress contents. */
	COMPRESSED,
	/** Create backups. */
	BACKUP,
	/** Only keep latest revisions. */
	@Deprecated
	HISTORIZED,
	/** Allows to use different branches. */
	BRANCHED,
	/** Writes are immediately written to the main storage. */
	NO_ROLLBACK,
	/**
	 * Initially after opening an isolated storage there is no automatic merging
	 */
	COMMIT_ISOLATED,
	/** Indicates files which should be encrypted */
	ENCRYPTED,
	/** Abbreviates the strings stored in the index. */
	ABBREVIATE_STRINGS,
}
