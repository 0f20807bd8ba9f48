package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Archives the raw report files of external analysis uploads, by upload commit and report path, so
 * that they can be inspected later.
 */
@Index(name = ExternalAnalysisReportArchiveIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK })
public class ExternalAnalysisReportArchiveIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "external-analysis-report-archive";

	/** Separates the parts of a key. */
	private static final String KEY_SEPARATOR = "/";

	/** Constructor. */
	public ExternalAnalysisReportArchiveIndex(IStore store) {
		super(store);
	}

	/** Stores the contents of the report file of the given path that was uploaded to the commit. */
	public void storeReport(CommitDescriptor commit, String reportUniformPath, List<String> reportContents)
			throws StorageException {
		store.putWithString(makeKey(commit, reportUniformPath), StorageUtils.serialize(new ArrayList<>(reportContents)));
	}

	/** Returns the key of the report of the given path that was uploaded to the commit. */
	private static String makeKey(CommitDescriptor commit, String reportUniformPath) {
		return commit.getBranchName() + KEY_SEPARATOR + commit.getTimestamp() + KEY_SEPARATOR + reportUniformPath;
	}

	/** Returns the number of bytes of all keys and values of the store. */
	public long computeStoreSizeBytes() throws StorageException {
		long[] size = { 0 };
		store.scan(new byte[0], (key, value) -> size[0] += key.length + value.length);
		return size[0];
	}
}
