package com.melnevo.index.testimpact;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores the impacted tests (coverage units) of a project with the {@link ImpactReason} why each is impacted. The
 * keys are the partition and the uniform path of the test.
 */
@Index(name = ImpactedTestsIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class ImpactedTestsIndex extends PartitionIndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "impacted-tests";

	/** Constructor. */
	public ImpactedTestsIndex(IStore store) {
		super(store);
	}

	/** Returns all impacted tests with their reasons. */
	public Map<PartitionAndPath, ImpactReason> getAllImpactedTests() throws StorageException {
		Map<PartitionAndPath, ImpactReason> result = new HashMap<>();
		for (String partition : getPartitions()) {
			PairList<String, byte[]> entries = new PairList<>();
			store.scan(makePartitionKeyPrefix(partition), (key, value) -> entries
					.add(new String(key, StandardCharsets.UTF_8), value));
			for (int i = 0; i < entries.size(); i++) {
				result.put(new PartitionAndPath(splitKey(entries.getFirst(i))),
						StorageUtils.deserialize(entries.getSecond(i)));
			}
		}
		return result;
	}

	/** Stores the given impacted tests, replacing the reasons of tests already stored. */
	public void insertOrReplaceImpactedTests(Map<PartitionAndPath, ImpactReason> impactedTests)
			throws StorageException {
		PairList<String, byte[]> keysValues = new PairList<>(impactedTests.size());
		Set<String> partitions = new HashSet<>();
		for (Map.Entry<PartitionAndPath, ImpactReason> entry : impactedTests.entrySet()) {
			PartitionAndPath test = entry.getKey();
			keysValues.add(makeKey(test.getPartition(), test.getUniformPath()), StorageUtils.serialize(entry.getValue()));
			partitions.add(test.getPartition());
		}
		store.putWithStrings(keysValues);
		addPartitions(partitions);
	}

	/** Removes the given tests. */
	public void removeCoverageUnits(Collection<PartitionAndPath> tests) throws StorageException {
		List<String> keys = new ArrayList<>(tests.size());
		for (PartitionAndPath test : tests) {
			keys.add(makeKey(test.getPartition(), test.getUniformPath()));
		}
		store.removeWithStrings(keys);
	}

	/** Removes the tests with the given keys (partition and uniform path, as in the test execution indexes). */
	public void removeCoverageUnitsByKey(List<String> keys) throws StorageException {
		store.removeWithStrings(keys);
	}
}
