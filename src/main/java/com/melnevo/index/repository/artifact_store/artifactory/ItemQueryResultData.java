package com.melnevo.index.repository.artifact_store.artifactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import com.melnevo.index.repository.artifact_store.EArtifactStoreScanType;

/**
 * The items found by a query on an artifact store (the "results" of an
 * Artifactory AQL query), together with the kind of scan that found them.
 */
public class ItemQueryResultData implements Iterable<ItemData> {

	/** The items found. */
	private final List<ItemData> results = new ArrayList<>();

	/** The kind of scan that found the items. */
	private EArtifactStoreScanType scanType;

	/** Constructor for an empty result; also used by JSON deserialization. */
	public ItemQueryResultData() {
		// results are filled by JSON deserialization or add
	}

	/** Constructor for the given items and scan type. */
	public ItemQueryResultData(List<ItemData> results, EArtifactStoreScanType scanType) {
		this.results.addAll(results);
		this.scanType = scanType;
	}

	/** Returns the items found. */
	public List<ItemData> getResults() {
		return results;
	}

	/** Returns a stream of the items found. */
	public Stream<ItemData> stream() {
		return results.stream();
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<ItemData> iterator() {
		return results.iterator();
	}

	/** Returns the kind of scan that found the items. */
	public EArtifactStoreScanType getScanType() {
		return scanType;
	}

	/** Sets the kind of scan that found the items. */
	public void setScanType(EArtifactStoreScanType scanType) {
		this.scanType = scanType;
	}
}
