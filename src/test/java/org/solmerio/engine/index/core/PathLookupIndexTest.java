package org.solmerio.engine.index.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.Pair;

/** Tests the index that finds uniform paths by suffix. */
class PathLookupIndexTest {

	/**
	 * Paths are found by suffix regardless of case and separators; a longer path finds the stored path with the
	 * longest common suffix, a bare file name in several folders is too inexact; removed paths are no longer found.
	 */
	@Test
	void findsPathsBySuffix() throws StorageException {
		PathLookupIndex index = new PathLookupIndex(new InMemoryStore());
		index.addPaths(List.of("src/main/Foo.java", "lib/Foo.java", "proj1/pom.xml", "/proj1"));

		assertEquals(List.of("proj1/pom.xml"), index.lookupSuffix("POM.XML"));
		assertEquals(List.of("proj1"), index.lookupSuffix("proj1"));
		assertEquals(Optional.of(new Pair<>("main/Foo.java", List.of("src/main/Foo.java"))),
				index.lookupPath("build/main/Foo.java"));
		assertEquals(Optional.of("src/main/Foo.java"), index.lookupBestMatchForPath("C:\\ci\\src\\main\\Foo.java"));
		assertEquals(Optional.empty(), index.lookupBestMatchForPath("other/Foo.java"));

		index.removePaths(List.of("SRC/main/Foo.java"));
		assertEquals(List.of("lib/Foo.java"), index.lookupSuffix("foo.java"));
		assertEquals(Optional.empty(), index.lookupBestMatchForPath("C:\\ci\\src\\main\\Foo.java"));
	}

	/** Opens the index of project "p" in the storage layer at the given branch and timestamp. */
	private static PathLookupIndex open(StorageLayer storageLayer, HistoryAccessOption option) throws StorageException {
		return storageLayer.openProjectStorageSystem("p").openProjectIndex(PathLookupIndex.class, option);
	}

	/**
	 * In the branched store of a project each commit sees the paths of its own and older commits of its branch, and a
	 * new branch those of its parent commit.
	 */
	@Test
	void keepsPathsPerCommit() throws StorageException {
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		IndexSchema schema = new IndexSchema();
		schema.addEntry(PathLookupIndex.INDEX_NAME, new SchemaEntry(PathLookupIndex.class));
		storageLayer.saveProjectIndexSchema("p", schema);
		open(storageLayer, HistoryAccessOption.readTimestamp("main", 10)).addPaths(List.of("src/A.java"));
		PathLookupIndex main20 = open(storageLayer, HistoryAccessOption.readTimestamp("main", 20));
		main20.addPaths(List.of("src/B.java"));
		main20.removePaths(List.of("src/A.java"));
		HistoryAccessOption feature = HistoryAccessOption.readTimestamp("feature", 15);
		feature.setExplicitParentCommit("main", 10);
		open(storageLayer, feature).addPaths(List.of("src/C.java"));

		assertEquals(List.of("src/A.java"), open(storageLayer, HistoryAccessOption.readTimestamp("main", 15))
				.lookupSuffix(".java"));
		assertEquals(List.of("src/B.java"), open(storageLayer, HistoryAccessOption.readHead("main")).lookupSuffix(".java"));
		assertEquals(Set.of("src/A.java", "src/C.java"),
				Set.copyOf(open(storageLayer, HistoryAccessOption.readHead("feature")).lookupSuffix(".java")));
		assertEquals(List.of(), open(storageLayer, HistoryAccessOption.readTimestamp("main", 5)).lookupSuffix(".java"));
	}
}
