package com.melnevo.index.external;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores the external analysis results (findings, metrics, coverage, ...) of uploads by partition and uniform path,
 * under keys of the form {@code partition##uniformPath}. Also keeps the list of partitions that hold results.
 * The uploads are input data that no analysis can recreate, so a rollback of the analysis keeps them.
 */
@Index(name = ExternalAnalysisResultIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED,
		EStorageOption.BACKUP, EStorageOption.NO_ROLLBACK })
public class ExternalAnalysisResultIndex extends ExternalUploadIndexBase<ExternalAnalysisCommitInfo> {

	/** The name of the index. */
	public static final String INDEX_NAME = "external-analysis-results";

	/** Separates partition and uniform path in the keys. */
	private static final String PARTITION_SEPARATOR = "##";

	/** Key of the list of partitions that hold results. */
	private static final String PARTITION_LIST_KEY = "#-#partition-list#-#";

	/** Constructor. */
	public ExternalAnalysisResultIndex(IStore store) {
		super(store);
	}

	/** Returns the key of the results of the given uniform path in the given partition. */
	public static String makePathKey(String partition, String uniformPath) {
		return partition + PARTITION_SEPARATOR + uniformPath;
	}

	/** Stores the given results by uniform path in the given partition. */
	public void setAnalysisResults(String partition, PairList<String, ExternalAnalysisResults> resultsByPath)
			throws StorageException {
		if (resultsByPath.isEmpty()) {
			return;
		}
		PairList<String, byte[]> keysValues = new PairList<>(resultsByPath.size());
		for (int i = 0; i < resultsByPath.size(); i++) {
			keysValues.add(makePathKey(partition, resultsByPath.getFirst(i)),
					StorageUtils.serialize(resultsByPath.getSecond(i)));
		}
		store.putWithStrings(keysValues);
		registerPartition(partition);
	}

	/** Returns the results of the uniform paths in the given partition, in their order (null for paths without). */
	public List<ExternalAnalysisResults> getAnalysisResults(String partition, List<String> uniformPaths)
			throws StorageException {
		List<String> keys = new ArrayList<>(uniformPaths.size());
		for (String uniformPath : uniformPaths) {
			keys.add(makePathKey(partition, uniformPath));
		}
		return StorageUtils.deserializeValues(store.getWithStrings(keys));
	}

	/** Returns the uniform paths that have results in the given partition. */
	public List<String> getAllElementPaths(String partition) throws StorageException {
		String prefix = makePathKey(partition, "");
		List<String> paths = new ArrayList<>();
		store.scanKeys(prefix,
				(key, value) -> paths.add(new String(key, StandardCharsets.UTF_8).substring(prefix.length())));
		return paths;
	}

	/** Removes the results of the given uniform paths in the given partition. */
	public void removeElementResults(String partition, List<String> uniformPaths) throws StorageException {
		List<String> keys = new ArrayList<>(uniformPaths.size());
		for (String uniformPath : uniformPaths) {
			keys.add(makePathKey(partition, uniformPath));
		}
		store.removeWithStrings(keys);
	}

	/** Adds the given partition to the list of partitions that hold results. */
	private void registerPartition(String partition) throws StorageException {
		byte[] value = store.getWithString(PARTITION_LIST_KEY);
		TreeSet<String> partitions = new TreeSet<>();
		if (value != null) {
			partitions.addAll(StorageUtils.<List<String>> deserialize(value));
		}
		if (partitions.add(partition)) {
			store.putWithString(PARTITION_LIST_KEY, StorageUtils.serialize(new ArrayList<>(partitions)));
		}
	}
}
