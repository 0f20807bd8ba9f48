package org.solmerio.engine.index.dependencies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/** Tests the index of uploaded dependency infos per partition and file. */
class ExternalDependencyIndexTest {

	/** Creates dependency infos of the file to the given target. */
	private static PairList<String, ExternalDependencyInfo> infos(String path, String target) {
		PairList<String, ExternalDependencyInfo> infos = new PairList<>();
		infos.add(path, new ExternalDependencyInfo(List.of(new ExternalDependencyInfo.Dependency(target, null))));
		return infos;
	}

	/** Returns the targets of the infos. */
	private static Set<String> targets(List<ExternalDependencyInfo> infos) {
		return Set.copyOf(infos.stream().map(info -> info.getDependencies().get(0).getTarget()).toList());
	}

	/**
	 * Infos are read per partition with a gap for files without info, and over all partitions grouped by file;
	 * removing them in one partition keeps those of the other.
	 */
	@Test
	void keepsInfosPerPartitionAndFile() throws StorageException {
		ExternalDependencyIndex index = new ExternalDependencyIndex(new InMemoryStore());
		index.setDependencyInfos("build", infos("A.java", "lib-a"));
		index.setDependencyInfos("runtime", infos("A.java", "lib-b"));

		List<ExternalDependencyInfo> build = index.getDependencyInfoForFiles("build", List.of("B.java", "A.java"));
		assertNull(build.get(0));
		assertEquals(Set.of("lib-a"), targets(build.subList(1, 2)));
		ListMap<String, ExternalDependencyInfo> all = index.getAllDependenciesForFiles(List.of("A.java", "B.java"));
		assertEquals(Set.of("A.java"), all.getKeys());
		assertEquals(Set.of("lib-a", "lib-b"), targets(all.getCollection("A.java")));

		index.removeDependencyInfos("build", List.of("A.java"));
		assertEquals(Set.of("lib-b"), targets(index.getAllDependenciesForFiles(List.of("A.java")).getCollection("A.java")));
	}
}
