package com.melnevo.index.migration.blacklisttype;

import com.melnevo.core.migration.MigrationUtils;
import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;

import java.util.Optional;

import org.apache.commons.lang3.SerializationUtils;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * The version <code>51</code> of the storage system stores <code>FindingBlacklistInfo</code> with a new member variable <i>type</i>.
 * Old objects store this as <code>null</code>. This migration ensures that each <code>FindingBlacklistInfo</code> has the field value
 * set by parsing the rationale.
 */
public class MigrateVersion51BlacklistInfos extends BranchBasedStoreBatchMigratorBase {

	/** New class names */
	private static final String[] MIGRATION_CLASS_NAMES = { MigrateEFindingBlacklistType.class.getName(),
			MigrateEFindingBlacklistUpdateType.class.getName(), MigrateFindingBlacklistCommit.class.getName(),
			MigrateFindingBlacklistEvent.class.getName(),
			MigrateFindingBlacklistInfo.class.getName() };

	/** Original class names */
	private static final String[] ORIGINAL_CLASS_NAMES = { "org.solmerio.engine.service.shared.data.EFindingBlacklistType",
			"com.melnevo.index.blacklisting.EFindingBlacklistUpdateType",
			"com.melnevo.index.blacklisting.FindingBlacklistCommit",
			"com.melnevo.index.blacklisting.FindingBlacklistEvent",
			"org.solmerio.engine.service.shared.data.FindingBlacklistInfo" };

	/** Constructor. */
	public MigrateVersion51BlacklistInfos() {
		super(EStorageSystemVersion.STORAGE_SYSTEM_V51, true);
	}

	/** Sets the type of every blacklist info in the stored blacklist commit. */
	protected byte[] migrateValue(byte[] key, byte[] value) throws StorageException {
		// Stored bytes name the original classes; renaming them to these copies lets
		// deserialization work. Entry i of one array is renamed to entry i of the other, so both
		// arrays must stay in the same order.
		MigrateFindingBlacklistCommit blacklistCommit = (MigrateFindingBlacklistCommit) StorageUtils.deserialize(
				MigrationUtils.renameClasses(value, ORIGINAL_CLASS_NAMES, MIGRATION_CLASS_NAMES));

		UnmodifiableSet<MigrateFindingBlacklistEvent> blacklistEvents = blacklistCommit.getBlacklistEvents();
		for (MigrateFindingBlacklistEvent blacklistEvent : blacklistEvents) {
			Optional<MigrateFindingBlacklistInfo> blacklistInfo = blacklistEvent.getBlacklistInfo();
			if (blacklistInfo.isPresent()) {
				// Only add events have info, and remove events are left untouched. Replacing the
				// info while the event sits in a HashSet is sound because events keep the identity
				// hash code.
				blacklistEvent.setBlacklistInfo(MigrateFindingBlacklistInfo.ensureBlacklistTypeSet(blacklistInfo.get()));
			}
		}

		// Renames back after serializing, so the stored value again names the original classes.
		return MigrationUtils.renameClasses(SerializationUtils.serialize(blacklistCommit), MIGRATION_CLASS_NAMES, ORIGINAL_CLASS_NAMES);
	}
}
