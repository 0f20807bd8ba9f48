package com.melnevo.index.testcoverage;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Stores the probe coverage of files, separately for each coverage partition (upload partition). Keys are partition
 * and uniform path, values are {@link ProbeCoverageInfo}s.
 */
@Index(name = ProbeCoverageIndex.INDEX_NAME)
public class ProbeCoverageIndex extends PartitionedIndexBase<ProbeCoverageInfo> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "probe-coverage";

	/** Constructor. */
	public ProbeCoverageIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the probe coverage of the file in all partitions that have coverage for it, in the order of
	 * {@link #getPartitions()}. The list is empty if no partition has coverage for the file.
	 */
	public List<ProbeCoverageInfo> getAllCoverageForFile(UniformPath uniformPath) throws StorageException {
		return getValues(getPartitions(), uniformPath).stream().filter(Objects::nonNull)
				.collect(Collectors.toList());
	}
}
