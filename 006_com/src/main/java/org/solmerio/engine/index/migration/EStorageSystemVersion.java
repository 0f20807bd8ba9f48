package org.solmerio.engine.index.migration;

/**
 * The storage system versions enumerated. Each storage system version describes the structure of
 * internal storage of the database.
 */
public enum EStorageSystemVersion {

	/**
	 * Initial storage system version
	 */
	VERSION_1_0_0,

	STORAGE_SYSTEM_V2,

	STORAGE_SYSTEM_V3,

	STORAGE_SYSTEM_V4,

	STORAGE_SYSTEM_V5,

	STORAGE_SYSTEM_V6,

	STORAGE_SYSTEM_V7,

	STORAGE_SYSTEM_V8,

	STORAGE_SYSTEM_V9,

	STORAGE_SYSTEM_V10,

	STORAGE_SYSTEM_V11,

	STORAGE_SYSTEM_V12,

	STORAGE_SYSTEM_V13,

	STORAGE_SYSTEM_V14,

	STORAGE_SYSTEM_V15,

	STORAGE_SYSTEM_V16,

	/**
	 * Only declaration order places a version. This constant comes after V16 and before V17 in
	 * values(), even though its name breaks the numeric pattern.
	 */
	STORAGE_SYSTEM_V16B,

	STORAGE_SYSTEM_V17,

	STORAGE_SYSTEM_V18,

	STORAGE_SYSTEM_V19,

	STORAGE_SYSTEM_V20,

	STORAGE_SYSTEM_V21,

	STORAGE_SYSTEM_V22,

	STORAGE_SYSTEM_V23,

	STORAGE_SYSTEM_V24,

	STORAGE_SYSTEM_V25,

	STORAGE_SYSTEM_V26,

	STORAGE_SYSTEM_V27,

	STORAGE_SYSTEM_V28,

	STORAGE_SYSTEM_V29,

	STORAGE_SYSTEM_V30,

	STORAGE_SYSTEM_V31,

	STORAGE_SYSTEM_V32,

	STORAGE_SYSTEM_V33,

	STORAGE_SYSTEM_V34,

	STORAGE_SYSTEM_V35,

	STORAGE_SYSTEM_V36,

	STORAGE_SYSTEM_V37,

	STORAGE_SYSTEM_V38,

	STORAGE_SYSTEM_V39,

	STORAGE_SYSTEM_V40,

	STORAGE_SYSTEM_V41,

	STORAGE_SYSTEM_V42,

	STORAGE_SYSTEM_V43,

	STORAGE_SYSTEM_V44,

	STORAGE_SYSTEM_V45,

	STORAGE_SYSTEM_V46,

	STORAGE_SYSTEM_V47,

	STORAGE_SYSTEM_V48,

	STORAGE_SYSTEM_V49,

	STORAGE_SYSTEM_V50,

	STORAGE_SYSTEM_V51,

	STORAGE_SYSTEM_V52,

	STORAGE_SYSTEM_V53,

	STORAGE_SYSTEM_V54,

	STORAGE_SYSTEM_V55,

	STORAGE_SYSTEM_V56,

	STORAGE_SYSTEM_V57,

	STORAGE_SYSTEM_V58,

	STORAGE_SYSTEM_V59,

	STORAGE_SYSTEM_V60,

	STORAGE_SYSTEM_V61,

	STORAGE_SYSTEM_V62,

	STORAGE_SYSTEM_V63,

	STORAGE_SYSTEM_V64,

	STORAGE_SYSTEM_V65,

	STORAGE_SYSTEM_V66,

	STORAGE_SYSTEM_V67,

	STORAGE_SYSTEM_V68,

	STORAGE_SYSTEM_V69,
	
	STORAGE_SYSTEM_V70,

	/** Migrates the stored role and permission classes. */
	STORAGE_SYSTEM_V94,

	/**
	 * Writes the SAP system id to the SAP system connections. Keep this constant last. CURRENT_VERSION
	 * is the final entry of values(), so a new storage version has to be appended after it.
	 */
	STORAGE_SYSTEM_V117;

	/** The current storage system version. */
	public static final EStorageSystemVersion CURRENT_VERSION = EStorageSystemVersion.values()[EStorageSystemVersion
			.values().length - 1];

}
