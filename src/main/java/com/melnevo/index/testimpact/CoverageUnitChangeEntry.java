package com.melnevo.index.testimpact;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.PartitionAndPath;

/**
 * The coverage units (tests) whose testwise coverage changed or was deleted with one commit, each identified by its
 * coverage partition and uniform path. Stored in the {@link CoverageUnitChangeIndex}.
 */
public class CoverageUnitChangeEntry implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The tests whose coverage was added or changed with the commit. */
	private final HashSet<PartitionAndPath> changedTests;

	/** The tests whose coverage was deleted with the commit. */
	private final HashSet<PartitionAndPath> deletedTests;

	/** Constructor. */
	public CoverageUnitChangeEntry(Collection<PartitionAndPath> changedTests,
			Collection<PartitionAndPath> deletedTests) {
		this.changedTests = new HashSet<>(changedTests);
		this.deletedTests = new HashSet<>(deletedTests);
	}

	/** Returns the tests whose coverage was added or changed with the commit. */
	public Set<PartitionAndPath> getChangedTests() {
		return changedTests;
	}

	/** Returns the tests whose coverage was deleted with the commit. */
	public Set<PartitionAndPath> getDeletedTests() {
		return deletedTests;
	}
}
