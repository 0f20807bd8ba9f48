/*
 * Migrates a branch-based store to storage version 54 by giving test execution entries new uniform
 * paths and renaming a TestExecution field. Keys of the form "partition##path" whose path starts
 * with "-tc-test-" or "-test-details-" are reported as skipped, and paths starting with
 * "-test-executions-" are rewritten under "-test-". The commit value is rebuilt from legacy v42
 * clone classes, and its file delta gets the same filtering and rewriting, so it names the new
 * keys. The partition list value is returned as stored, and other values only get TestExecution's
 * "failureMessage" field renamed to "message".
 */
package com.melnevo.index.migration.v54_test;

import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitDescriptor;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42ParentedCommitDescriptor;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class MigrateVersion54ExternalAnalysisTestUniformPaths extends BranchBasedStoreBatchMigratorBase {

	/**
	 * Splits store keys into partition and uniform path; since split takes a regex, this string is
	 * used as a pattern, and it contains no special characters.
	 */
	private static final String PARTITION_SEPARATOR = "##";

	private static final String COMMIT_KEY = "#-#commit#-#";
	private static final String PARTITION_LIST_KEY = "#-#partition-list#-#";
	private static final String TEST_EXECUTIONS_PREFIX = "-test-executions-";
	private static final String TESTS_PATH_PREFIX = "/tests/";
	private static final String TESTWISE_COVERAGE_PREFIX = "-tc-test-";
	private static final String TEST_DETAILS_PREFIX = "-test-details-";
	private static final String TEST_PREFIX = "-test-";

	public MigrateVersion54ExternalAnalysisTestUniformPaths() {
		super(EStorageSystemVersion.STORAGE_SYSTEM_V54, true);
	}

	@Override
	protected boolean shouldSkipEntry(byte[] originalKey) {
		// The commit and partition list keys contain no "##", so they split into a single part,
		// give null here and are never skipped.
		PartitionAndPath partitionAndPath = splitKey(originalKey);
		if (partitionAndPath == null) {
			// not a partition-uniform-path key
			return false;
		}
		return !shouldMigrateUniformPath(partitionAndPath.getUniformPath());
	}

	private static boolean shouldMigrateUniformPath(String uniformPath) {
		// For example, "-tc-test-foo" and "-test-details-bar" give false, while
		// "-test-executions-x" and "src/A.java" give true.
		return !uniformPath.startsWith(TESTWISE_COVERAGE_PREFIX) && !uniformPath.startsWith(TEST_DETAILS_PREFIX);
	}

	@Override
	protected byte[] migrateKey(byte[] originalKey) {
		PartitionAndPath partitionAndPath = splitKey(originalKey);
		if (partitionAndPath == null) {
			// not a partition-uniform-path key
			return originalKey;
		}

		String migratedUniformPath = migrateUniformPath(partitionAndPath.getUniformPath());
		if (migratedUniformPath == null) {
			return null;
		}

		// The partition part is kept and only the path after "##" changes.
		String newKey = partitionAndPath.getPartition() + PARTITION_SEPARATOR + migratedUniformPath;
		return StringUtils.stringToBytes(newKey);
	}

	/**
	 * For example, "-test-executions-/tests/a/B" loses its first prefix to give "/tests/a/B", then
	 * "/tests/" to give "a/B", gets a leading slash and becomes "-test-/a/B"; paths without the
	 * first prefix are returned unchanged.
	 */
	private static String migrateUniformPath(String uniformPath) {
		if (uniformPath.startsWith(TEST_EXECUTIONS_PREFIX)) {
			uniformPath = StringUtils.stripPrefix(uniformPath, TEST_EXECUTIONS_PREFIX);
			uniformPath = '/' + StringUtils.stripPrefix(uniformPath, TESTS_PATH_PREFIX);
			return TEST_PREFIX + uniformPath;
		}
		return uniformPath;
	}

	@Override
	public byte[] migrateValue(byte[] originalKey, byte[] value) throws StorageException {
		String key = StringUtils.bytesToString(originalKey);
		try {
			SerializedEntityPool entityPool = SerializedEntityParser.parse(value);

			if (COMMIT_KEY.equals(key)) {
				// All four renames are needed because the stored commit info holds a descriptor
				// graph of engine classes; mapping them to the legacy clone classes lets the whole
				// graph be rebuilt before migrateCommitInfo converts it to current types.
				entityPool.renameClass("com.melnevo.index.external.ExternalAnalysisCommitInfo",
						"com.melnevo.index.migration.v54_test.UnmigratedV54ExternalAnalysisCommitInfo");
				entityPool.renameClass("org.solmerio.engine.index.shared.CommitDescriptor",
						"com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitDescriptor");
				entityPool.renameClass("org.solmerio.engine.index.shared.ParentedCommitDescriptor",
						"com.melnevo.index.migration.blacklist_v42_clone.MigrateV42ParentedCommitDescriptor");
				entityPool.renameClass("org.solmerio.engine.index.shared.CommitAssociatedObjectBase",
						"com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitAssociatedObjectBase");

				UnmigratedV54ExternalAnalysisCommitInfo oldCommitInfo = (UnmigratedV54ExternalAnalysisCommitInfo) SerializationMigrationUtils
						.serializeRootEntities(entityPool);
				return StorageUtils.serialize(migrateCommitInfo(oldCommitInfo));
			}

			// Checked after parsing, so this value must still parse even though it is returned as
			// stored.
			if (PARTITION_LIST_KEY.equals(key)) {
				return value;
			}

			// rename field to `message` in test executions
			SerializedClass testExecutionClass = entityPool
					.findClass("org.solmerio.engine.index.shared.tests.TestExecution");
			// Values that contain no serialized TestExecution class are returned as the original
			// bytes, without re-serializing.
			if (testExecutionClass == null) {
				return value;
			}
			// The rename is made on the class description in the pool, so it applies to every
			// serialized TestExecution instance in this value at once.
			testExecutionClass.getField("failureMessage").setName("message");
			return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
		} catch (IOException | ClassNotFoundException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Applies the same filter and path rewrite as shouldSkipEntry and migrateKey to both key lists
	 * of the delta. The delta holds plain uniform paths without a partition prefix, so they go
	 * straight to the path helpers.
	 */
	private static ExternalAnalysisCommitInfo migrateCommitInfo(
			UnmigratedV54ExternalAnalysisCommitInfo externalAnalysisCommitInfo) {
		KeyDelta originalFileDelta = externalAnalysisCommitInfo.getFileDelta();

		List<StorageKey> addedOrChanged = originalFileDelta.getAddedOrChangedKeysAsStrings().stream()
				.filter(MigrateVersion54ExternalAnalysisTestUniformPaths::shouldMigrateUniformPath)
				.map(MigrateVersion54ExternalAnalysisTestUniformPaths::migrateUniformPath).map(StorageKey::new)
				.collect(Collectors.toList());

		List<StorageKey> deleted = originalFileDelta.getDeletedKeysAsStrings().stream()
				.filter(MigrateVersion54ExternalAnalysisTestUniformPaths::shouldMigrateUniformPath)
				.map(MigrateVersion54ExternalAnalysisTestUniformPaths::migrateUniformPath).map(StorageKey::new)
				.collect(Collectors.toList());

		KeyDelta migratedKeyDelta = new KeyDelta(addedOrChanged, deleted);

		CommitDescriptor commitDescriptor = migrateCommitDescriptor(externalAnalysisCommitInfo.getCommit());

		return new ExternalAnalysisCommitInfo(commitDescriptor, externalAnalysisCommitInfo.getUsername(),
				externalAnalysisCommitInfo.getMessage(), externalAnalysisCommitInfo.getPartition(), migratedKeyDelta);
	}

	/**
	 * Works recursively: each parent is converted by this same method, so parents of parents are
	 * converted too, and plain descriptors at any depth become CommitDescriptor.
	 */
	private static CommitDescriptor migrateCommitDescriptor(MigrateV42CommitDescriptor commitDescriptor) {
		CommitDescriptor simpleCommitDescriptor = new CommitDescriptor(commitDescriptor.getBranchName(),
				commitDescriptor.getTimestamp());

		if (!(commitDescriptor instanceof MigrateV42ParentedCommitDescriptor)) {
			return simpleCommitDescriptor;
		}

		MigrateV42ParentedCommitDescriptor parentedCommitDescriptor = (MigrateV42ParentedCommitDescriptor) commitDescriptor;
		List<CommitDescriptor> migratedParentCommits = parentedCommitDescriptor.getParentCommits().stream()
				.map(MigrateVersion54ExternalAnalysisTestUniformPaths::migrateCommitDescriptor)
				.collect(Collectors.toList());

		return new ParentedCommitDescriptor(simpleCommitDescriptor, migratedParentCommits);
	}

	private static PartitionAndPath splitKey(byte[] originalKey) {
		String key = StringUtils.bytesToString(originalKey);
		// String.split drops trailing empty parts, so "p##" gives one part; "p##a##b" gives three.
		// Both give null, as does any key without "##".
		String[] components = key.split(PARTITION_SEPARATOR);
		if (components.length != 2) {
			// the key has multiple or zero `##` so we ignore it
			return null;
		}
		return new PartitionAndPath(components[0], components[1]);
	}
}
