package com.melnevo.index.testcoverage;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Stores the line coverage of files, separately for each coverage partition
 * (upload partition). Keys are partition and uniform path, values are
 * {@link LineCoverageInfo}s.
 */
@Index(name = LineCoverageIndex.INDEX_NAME)
public class LineCoverageIndex extends PartitionedIndexBase<LineCoverageInfo> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "line-coverage";

	/** Constructor. */
	public LineCoverageIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the coverage of the file in each of the given partitions. The result
	 * is parallel to the partitions: entry i is the coverage in partition i, or
	 * {@code null} if that partition has no coverage for the file.
	 */
	public List<LineCoverageInfo> getAllCoverageForFile(List<String> partitions, UniformPath uniformPath)
			throws StorageException {
		return getValues(partitions, uniformPath);
	}

	/**
	 * Returns the coverage of the given files (uniform paths as strings) in the
	 * partition. The result is parallel to the paths: an entry is {@code null} if
	 * the partition has no coverage for that file.
	 */
	public List<LineCoverageInfo> getCoverageInfos(String partition, List<String> uniformPaths)
			throws StorageException {
		return getValues(partition, uniformPaths);
	}
}
