/*
 * Checks the version 54 migration of external analysis keys and values. Key rewriting and entry
 * skipping are tested directly on key bytes. The commit info value is tested by serializing an
 * old-form info under the stored class names and reading the migrated bytes with the current
 * classes. Two more tests run the whole migration over branched in-memory stores, writing commits
 * in sequence with each naming its predecessor as parent, then read the output as of the last
 * commit.
 */
package com.melnevo.index.migration.v54_test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.core.migration.MigrationUtils;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitAssociatedObjectBase;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitDescriptor;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInsertingStore;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Tests the version 54 migration of the paths of test data in external analysis results. */
class MigrateVersion54ExternalAnalysisTestUniformPathsTest {

	/** Returns the bytes of the string. */
	private static byte[] bytes(String string) {
		return string.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Test execution keys get the test prefix instead of their old prefix and tests folder; testwise coverage and test
	 * details are dropped; other keys stay.
	 */
	@Test
	void migratesAndDropsTestKeys() {
		MigrateVersion54ExternalAnalysisTestUniformPaths migrator = new MigrateVersion54ExternalAnalysisTestUniformPaths();
		// The part before "##" is kept, and "-test-executions-/tests" becomes "-test-", so
		// "unit##-test-executions-/tests/a/B" turns into "unit##-test-/a/B".
		assertEquals("unit##-test-/a/B", new String(migrator.migrateKey(bytes("unit##-test-executions-/tests/a/B")),
				StandardCharsets.UTF_8));
		// A plain file key passes through unchanged.
		assertEquals("unit##src/A.java", new String(migrator.migrateKey(bytes("unit##src/A.java")), StandardCharsets.UTF_8));
		// Keys with "-tc-test-" or "-test-details-" after the prefix are skipped, while the commit
		// info key "#-#commit#-#" is kept.
		assertTrue(migrator.shouldSkipEntry(bytes("unit##-tc-test-x")));
		assertTrue(migrator.shouldSkipEntry(bytes("unit##-test-details-x")));
		assertFalse(migrator.shouldSkipEntry(bytes("#-#commit#-#")));
	}

	/** The stored commit info is rebuilt with the current commit class and its file delta migrated like the keys. */
	@Test
	void migratesCommitInfoAndDelta() throws StorageException {
		// The delta holds two added keys, one test execution and one testwise coverage key, plus
		// one deleted file.
		UnmigratedV54ExternalAnalysisCommitInfo old = new UnmigratedV54ExternalAnalysisCommitInfo(
				new MigrateV42CommitDescriptor("main", 5), "bob", "upload", "unit",
				new KeyDelta(List.of(new StorageKey("-test-executions-/tests/a/B"), new StorageKey("-tc-test-x")),
						List.of(new StorageKey("src/A.java"))));
		// Three test classes, including the descriptor's base class, are renamed to their stored
		// names so the bytes match an info stored by the old code.
		byte[] stored = MigrationUtils.renameClasses(StorageUtils.serialize(old),
				new String[] { UnmigratedV54ExternalAnalysisCommitInfo.class.getName(),
						MigrateV42CommitDescriptor.class.getName(), MigrateV42CommitAssociatedObjectBase.class.getName() },
				new String[] { "com.melnevo.index.external.ExternalAnalysisCommitInfo",
						"org.solmerio.engine.index.shared.CommitDescriptor",
						"org.solmerio.engine.index.shared.CommitAssociatedObjectBase" });

		// The commit info key is passed along with the value to migrateValue.
		ExternalAnalysisCommitInfo migrated = StorageUtils.deserialize(
				new MigrateVersion54ExternalAnalysisTestUniformPaths().migrateValue(bytes("#-#commit#-#"), stored));

		assertEquals(new CommitDescriptor("main", 5), migrated.getCommit());
		// The execution key is renamed and the coverage key dropped from the added list, matching
		// migrateKey and shouldSkipEntry above.
		assertEquals(List.of("-test-/a/B"), migrated.getFileDelta().getAddedOrChangedKeysAsStrings());
		// Deleted keys that need no rewrite stay as they are.
		assertEquals(List.of("src/A.java"), migrated.getFileDelta().getDeletedKeysAsStrings());
	}

	/** A test execution removed in a later commit stays removed under its migrated key. */
	@Test
	void removedTestExecutionStaysRemoved() throws StorageException {
		InMemoryStorageSystem storageSystem = new InMemoryStorageSystemProvider().openStorageSystem("p");
		IStore input = storageSystem.openStore("input");
		IStore output = storageSystem.openStore("output");
		byte[] first = BranchedStoreUtils.createCommitName("main", 1);
		byte[] second = BranchedStoreUtils.createCommitName("main", 2);
		byte[] key = bytes("unit##-test-executions-/tests/a/B");
		// Commit 1 has no parent; commit 2 names commit 1 as its parent and removes the key, so
		// the key exists only in commit 1.
		new BranchCommitInsertingStore(new CompressingStore(input), first, null).put(key, StorageUtils.serialize("x"));
		new BranchCommitInsertingStore(new CompressingStore(input), second, first).remove(key);

		new MigrateVersion54ExternalAnalysisTestUniformPaths().migrate(input, output, null);

		IStore migrated = new BranchCommitReadingStore(new CompressingStore(output), second);
		// Reading as of commit 2 must not find the renamed key, so the removal is carried over
		// under the new key name.
		assertNull(migrated.get(bytes("unit##-test-/a/B")));
	}

	/** A value of an older commit stays after a commit whose entries are all dropped, as the later commit's parent. */
	@Test
	void olderValueStaysBehindDroppedCommit() throws StorageException {
		InMemoryStorageSystem storageSystem = new InMemoryStorageSystemProvider().openStorageSystem("p");
		IStore input = storageSystem.openStore("input");
		IStore output = storageSystem.openStore("output");
		byte[] first = BranchedStoreUtils.createCommitName("main", 1);
		byte[] second = BranchedStoreUtils.createCommitName("main", 2);
		byte[] third = BranchedStoreUtils.createCommitName("main", 3);
		new BranchCommitInsertingStore(new CompressingStore(input), first, null).put(bytes("unit##src/A.java"),
				StorageUtils.serialize("a"));
		// Commit 2 holds only a testwise coverage key, which the migration drops, leaving that
		// commit with no entries.
		new BranchCommitInsertingStore(new CompressingStore(input), second, first).put(bytes("unit##-tc-test-x"),
				StorageUtils.serialize("t"));
		new BranchCommitInsertingStore(new CompressingStore(input), third, second).put(bytes("unit##src/B.java"),
				StorageUtils.serialize("b"));

		new MigrateVersion54ExternalAnalysisTestUniformPaths().migrate(input, output, null);

		IStore migrated = new BranchCommitReadingStore(new CompressingStore(output), third);
		// Reading at commit 3 still finds "a" from commit 1, so the parent chain from commit 3
		// back to commit 1 survives the emptied commit 2.
		assertEquals("a", StorageUtils.deserialize(migrated.get(bytes("unit##src/A.java"))));
	}
}
