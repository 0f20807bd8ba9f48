package org.solmerio.engine.index.resource.metrics.architecture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;

/**
 * Index of the mappings of architecture paths (of components and the files below them) to the uniform paths of the
 * mapped source files. A mapping is stored as key made of the architecture path, {@link #MAPPING_SEPARATOR} and the
 * source path, so the mappings below an architecture path can be read by prefix.
 */
@Index(name = MetricsToArchitectureMetricsMappingIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED })
public class MetricsToArchitectureMetricsMappingIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "metrics-to-architecture-metrics-mapping";

	/** Separates architecture path and source path in a mapping. */
	private static final String MAPPING_SEPARATOR = "#->#";

	/** The (empty) value stored for each mapping. */
	private static final byte[] EMPTY_VALUE = new byte[0];

	/** Constructor. */
	public MetricsToArchitectureMetricsMappingIndex(IStore store) {
		super(store);
	}

	/** Stores the mapping of the architecture path to the source path. */
	public void addMapping(String architecturePath, String sourcePath) throws StorageException {
		store.putWithString(architecturePath + MAPPING_SEPARATOR + sourcePath, EMPTY_VALUE);
	}

	/** Returns the mappings whose architecture path starts with the given prefix, sorted. */
	public List<String> getMappingsStartingWith(String architecturePathPrefix) throws StorageException {
		List<String> mappings = Collections.synchronizedList(new ArrayList<>());
		store.scanKeys(architecturePathPrefix,
				(key, value) -> mappings.add(ConvenientStore.bytesToString(key)));
		List<String> result = new ArrayList<>(mappings);
		Collections.sort(result);
		return result;
	}

	/** Splits a mapping into the architecture path (element 0) and the source path (element 1). */
	public static String[] splitMapping(String mapping) {
		int separatorIndex = mapping.indexOf(MAPPING_SEPARATOR);
		if (separatorIndex < 0) {
			throw new IllegalArgumentException("Not a mapping: " + mapping);
		}
		return new String[] { mapping.substring(0, separatorIndex),
				mapping.substring(separatorIndex + MAPPING_SEPARATOR.length()) };
	}
}
