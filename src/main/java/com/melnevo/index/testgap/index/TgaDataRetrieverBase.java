package com.melnevo.index.testgap.index;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.index.UnassessedTestGapData.UnassessedMethodData;
import com.melnevo.service.testgap.index.CrossAnnotator;

/**
 * Base class of the test gap data retrievers: selects methods from the method info index (decided by the subclass)
 * and combines them with the time they were last tested in the requested coverage partitions and with their
 * execution in cross-annotation projects.
 */
public abstract class TgaDataRetrieverBase implements ITgaDataRetriever {

	/** The coverage partitions to consider. */
	protected final List<String> partitions;

	/** The indexes to read from. */
	protected final TgaDataRetrieverIndexes indexes;

	/** Determines execution in cross-annotation projects. */
	private final CrossAnnotator crossAnnotator;

	/** Constructor. */
	protected TgaDataRetrieverBase(List<String> partitions, TgaDataRetrieverIndexes indexes,
			CrossAnnotator crossAnnotator) {
		this.partitions = new ArrayList<>(partitions);
		this.indexes = indexes;
		this.crossAnnotator = crossAnnotator;
	}

	/** Returns the methods whose data is retrieved. */
	protected abstract List<AssociatedMethodInfo> selectMethods() throws StorageException;

	/** Returns the timestamp of the last relevant change of the method (by default the last change of its code). */
	protected long getLastChangeTimestamp(AssociatedMethodInfo method) throws StorageException {
		return method.getLastChangedTimestamp();
	}

	/** Returns the location under which the method is reported (by default its own location). */
	protected MethodLocation getReportedLocation(AssociatedMethodInfo method) {
		return method.getLocation();
	}

	/** {@inheritDoc} */
	@Override
	public UnassessedTestGapData fetchData() throws StorageException {
		List<AssociatedMethodInfo> methods = selectMethods();
		List<List<AssociatedMethodInfo>> versions = new ArrayList<>();
		for (AssociatedMethodInfo method : methods) {
			List<AssociatedMethodInfo> methodVersions = new ArrayList<>(List.of(method));
			methodVersions.addAll(crossAnnotator.calculateFormerVersionsSinceLastChange(method));
			versions.add(methodVersions);
		}
		Map<MethodLocation, Long> lastTestTimestamps = loadLastTestTimestamps(versions);

		List<UnassessedMethodData> data = new ArrayList<>();
		for (int i = 0; i < methods.size(); i++) {
			AssociatedMethodInfo method = methods.get(i);
			long lastTest = UnassessedMethodData.NEVER_TESTED;
			for (AssociatedMethodInfo version : versions.get(i)) {
				lastTest = Math.max(lastTest,
						lastTestTimestamps.getOrDefault(version.getLocation(), UnassessedMethodData.NEVER_TESTED));
			}
			boolean added = method.isAddedByLastChange(versions.get(i).subList(1, versions.get(i).size()));
			data.add(new UnassessedMethodData(getReportedLocation(method), method.getMethodName(),
					getLastChangeTimestamp(method), lastTest, added,
					crossAnnotator.isExecutedByCrossAnnotation(method)));
		}
		return new UnassessedTestGapData(data);
	}

	/**
	 * Loads the latest test timestamp (over all requested partitions) at each location of the given versions of the
	 * methods: a method's tests before it was moved stand at the locations of its former versions.
	 */
	private Map<MethodLocation, Long> loadLastTestTimestamps(List<List<AssociatedMethodInfo>> versions)
			throws StorageException {
		Map<MethodLocation, Long> result = new HashMap<>();
		if (versions.isEmpty() || partitions.isEmpty()) {
			return result;
		}
		LinkedHashSet<String> uniformPaths = new LinkedHashSet<>();
		for (List<AssociatedMethodInfo> methodVersions : versions) {
			methodVersions.forEach(version -> uniformPaths.add(version.getUniformPath()));
		}

		Map<String, Long> latestTimestampByPartition = new HashMap<>();
		for (Map.Entry<String, CommitDescriptor> entry : indexes.getPartitionLastUpdateIndex()
				.getPartitionToLastUpdateMap().entrySet()) {
			latestTimestampByPartition.put(entry.getKey(), entry.getValue().getTimestamp());
		}

		List<AssociatedMethodTimestamp> timestamps = indexes.getMethodLastTestedIndex()
				.getTestInfosForPartitionsAndExactPaths(partitions, new ArrayList<>(uniformPaths),
						latestTimestampByPartition);
		for (AssociatedMethodTimestamp timestamp : timestamps) {
			result.merge(new MethodLocation(timestamp.getUniformPath(), timestamp.getAssociatedRegion()),
					timestamp.getTimestamp(), Long::max);
		}
		return result;
	}
}
