package org.solmerio.engine.index.migration;

/**
 * Enum of known versions of the storage system, in ascending order. Should
 * always start with {@link #VERSION_1_0_0}. The last entry is the current
 * version.
 */
public enum EStorageSystemVersion {

	/** The first version. */
	VERSION_1_0_0,

	/** Starting with StorageSystem v2 */
	STORAGE_SYSTEM_V2,
	
	/** Starting with StorageSystem v3 */
	STORAGE_SYSTEM_V3,

	/** Starting with StorageSystem v4 */
	STORAGE_SYSTEM_V4,

	/** Starting with StorageSystem v5 */
	STORAGE_SYSTEM_V5,

	/** Starting with StorageSystem v6 */
	STORAGE_SYSTEM_V6,

	/** Starting with StorageSystem v7 */
	STORAGE_SYSTEM_V7,

	/** Starting with StorageSystem v8 */
	STORAGE_SYSTEM_V8,

	/** Starting with StorageSystem v9 */
	STORAGE_SYSTEM_V9,

	/** Starting with StorageSystem v10 */
	STORAGE_SYSTEM_V10,

	/** Starting with StorageSystem v11 */
	STORAGE_SYSTEM_V11,
	
	/** Starting with StorageSystem v12 */
	STORAGE_SYSTEM_V12,

	/** Starting with StorageSystem v13 */
	STORAGE_SYSTEM_V13,

	/** Starting with StorageSystem v14 */
	STORAGE_SYSTEM_V14,

	/** Starting with StorageSystem v15 */
	STORAGE_SYSTEM_V15,

	/** Starting with StorageSystem v16 */
	STORAGE_SYSTEM_V16,

	/** Starting with StorageSystem v16b */
	STORAGE_SYSTEM_V16B,

	/** Starting with StorageSystem v17 */
	STORAGE_SYSTEM_V17,

	/** Starting with StorageSystem v18 */
	STORAGE_SYSTEM_V18,

	/** Starting with StorageSystem v19 */
	STORAGE_SYSTEM_V19,

	/** Starting with StorageSystem v20 */
	STORAGE_SYSTEM_V20,

	/** Starting with StorageSystem v21 */
	STORAGE_SYSTEM_V21,

	/** Starting with StorageSystem v22 */
	STORAGE_SYSTEM_V22,

	/** Starting with StorageSystem v23 */
	STORAGE_SYSTEM_V23,

	/** Starting with StorageSystem v24 */
	STORAGE_SYSTEM_V24,

	/** Starting with StorageSystem v25 */
	STORAGE_SYSTEM_V25,

	/** Starting with StorageSystem v26 */
	STORAGE_SYSTEM_V26,

	/** Starting with StorageSystem v27 */
	STORAGE_SYSTEM_V27,

	/** Starting with StorageSystem v28 */
	STORAGE_SYSTEM_V28,

	/** Starting with StorageSystem v29 */
	STORAGE_SYSTEM_V29,

	/** Starting with StorageSystem v30 */
	STORAGE_SYSTEM_V30,

	/** Starting with StorageSystem v31 */
	STORAGE_SYSTEM_V31,

	/** Starting with StorageSystem v32 */
	STORAGE_SYSTEM_V32,

	/** Starting with StorageSystem v33 */
	STORAGE_SYSTEM_V33,

	/** Starting with StorageSystem v34 */
	STORAGE_SYSTEM_V34,

	/** Starting with StorageSystem v35 */
	STORAGE_SYSTEM_V35,

	/** Starting with StorageSystem v36 */
	STORAGE_SYSTEM_V36,

	/** Starting with StorageSystem v37 */
	STORAGE_SYSTEM_V37,

	/** Starting with StorageSystem v38 */
	STORAGE_SYSTEM_V38,

	/** Starting with StorageSystem v39 */
	STORAGE_SYSTEM_V39,

	/** Starting with StorageSystem v40 */
	STORAGE_SYSTEM_V40,

	/** Starting with StorageSystem v41 */
	STORAGE_SYSTEM_V41,

	/** Starting with StorageSystem v42 */
	STORAGE_SYSTEM_V42,

	/** Starting with StorageSystem v43 */
	STORAGE_SYSTEM_V43,

	/** Starting with StorageSystem v44 */
	STORAGE_SYSTEM_V44,

	/** Starting with StorageSystem v45 */
	STORAGE_SYSTEM_V45,

	/** Starting with StorageSystem v46 */
	STORAGE_SYSTEM_V46,

	/** Starting with StorageSystem v47 */
	STORAGE_SYSTEM_V47,

	/** Starting with StorageSystem v48 */
	STORAGE_SYSTEM_V48,

	/** Starting with StorageSystem v49 */
	STORAGE_SYSTEM_V49,

	/** Starting with StorageSystem v50 */
	STORAGE_SYSTEM_V50,

	/** Starting with StorageSystem v51 */
	STORAGE_SYSTEM_V51,

	/** Starting with StorageSystem v52 */
	STORAGE_SYSTEM_V52,

	/** Starting with StorageSystem v53 */
	STORAGE_SYSTEM_V53,

	/** Starting with StorageSystem v54 */
	STORAGE_SYSTEM_V54,

	/** Starting with StorageSystem v55 */
	STORAGE_SYSTEM_V55,

	/** Starting with StorageSystem v56 */
	STORAGE_SYSTEM_V56,

	/** Starting with StorageSystem v57 */
	STORAGE_SYSTEM_V57,

	/** Starting with StorageSystem v58 */
	STORAGE_SYSTEM_V58,

	/** Starting with StorageSystem v59 */
	STORAGE_SYSTEM_V59,

	/** Starting with StorageSystem v60 */
	STORAGE_SYSTEM_V60,

	/** Starting with StorageSystem v61 */
	STORAGE_SYSTEM_V61,

	/** Starting with StorageSystem v62 */
	STORAGE_SYSTEM_V62;

	/** Contains the current version. */
	public static final EStorageSystemVersion CURRENT_VERSION = values()[values().length - 1];
	
	
}
