package com.melnevo.index.testimpact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Stores the known tests with their links. There are two kinds of entries:
 * <ul>
 * <li>test executions (key: uniform path of the execution) with their
 * {@link TestLinks} to the implementation and their partitions, and</li>
 * <li>test implementations without any execution (key: uniform path of the
 * implementation, value: links to itself without partitions).</li>
 * </ul>
 */
@Index(name = TestLinksIndex.INDEX_NAME)
public class TestLinksIndex extends SerializationBasedValueIndexBase<TestLinks> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "test-links";

	/** Constructor. */
	public TestLinksIndex(IStore store) {
		super(store);
	}

	/** Stores the given test executions with their links, replacing stored links of the same executions. */
	public void addTestExecutions(PairList<UniformPath, TestLinks> testExecutionsWithLinks) throws StorageException {
		PairList<String, TestLinks> keysValues = new PairList<>(testExecutionsWithLinks.size());
		for (Pair<UniformPath, TestLinks> entry : testExecutionsWithLinks) {
			keysValues.add(entry.getFirst().toString(), entry.getSecond());
		}
		setValues(keysValues);
	}

	/**
	 * Removes the given partitions from the stored test executions. An execution
	 * is removed completely once it is in no partition any more (or was stored
	 * without partitions).
	 *
	 * @return the removed executions (uniform path) with the implementation they
	 *         were linked to; executions without implementation are left out
	 */
	public PairList<String, String> removeTestExecutions(List<PartitionAndPath> partitionAndPaths)
			throws StorageException {
		PairList<String, String> removedExecutionsAndImplementations = new PairList<>();
		List<String> keysToRemove = new ArrayList<>();
		PairList<String, TestLinks> updatedLinks = new PairList<>();
		Set<String> handledKeys = new HashSet<>();
		for (PartitionAndPath partitionAndPath : partitionAndPaths) {
			String key = partitionAndPath.getUniformPath();
			if (!handledKeys.add(key)) {
				continue;
			}
			TestLinks links = getValue(key);
			if (links == null) {
				continue;
			}
			Set<String> remainingPartitions = new HashSet<>(links.getPartitions());
			remainingPartitions.removeAll(getPartitionsOfPath(partitionAndPaths, key));
			if (!remainingPartitions.isEmpty()) {
				updatedLinks.add(key, new TestLinks(toUniformPathOrNull(links.getTestImplementation()),
						remainingPartitions));
				continue;
			}
			keysToRemove.add(key);
			if (links.getTestImplementation() != null) {
				removedExecutionsAndImplementations.add(key, links.getTestImplementation());
			}
		}
		if (!updatedLinks.isEmpty()) {
			setValues(updatedLinks);
		}
		removeValues(keysToRemove);
		return removedExecutionsAndImplementations;
	}

	/** Returns the partitions given for the path. */
	private static Set<String> getPartitionsOfPath(List<PartitionAndPath> partitionAndPaths, String uniformPath) {
		Set<String> partitions = new HashSet<>();
		for (PartitionAndPath partitionAndPath : partitionAndPaths) {
			if (partitionAndPath.getUniformPath().equals(uniformPath)) {
				partitions.add(partitionAndPath.getPartition());
			}
		}
		return partitions;
	}

	/** Converts the uniform path string back, keeping {@code null}. */
	private static UniformPath toUniformPathOrNull(String uniformPath) {
		if (uniformPath == null) {
			return null;
		}
		return UniformPathCompatibilityUtil.convert(uniformPath);
	}

	/** Removes the entries of the given test implementations (those stored without execution). */
	public void removeTestImplementations(Collection<String> testImplementations) throws StorageException {
		removeValues(testImplementations);
	}

	/** Stores the given test implementations as tests without execution. */
	public void addNewTestImplementationsWithoutExecution(List<String> testImplementations) throws StorageException {
		PairList<String, TestLinks> keysValues = new PairList<>(testImplementations.size());
		for (String testImplementation : testImplementations) {
			keysValues.add(testImplementation, new TestLinks(UniformPathCompatibilityUtil.convert(testImplementation), new HashSet<>()));
		}
		setValues(keysValues);
	}
}
