package com.melnevo.index.testgap.assessment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.index.UnassessedTestGapData;
import com.melnevo.index.testgap.index.UnassessedTestGapData.UnassessedMethodData;

/**
 * Aggregates the methods of SAP NetWeaver BW objects (the files below {@value #BW_OBJECTS_PATH_PREFIX}). A BW object
 * consists of many generated methods but is changed and executed as a whole, so all its methods are combined into a
 * single method spanning them: it was changed when any of its methods last changed and tested when any of its methods
 * was last tested. Other methods are kept as they are.
 */
public class TgaAbapBwAggregator {

	/** The path prefix of the BW objects. */
	private static final String BW_OBJECTS_PATH_PREFIX = "BW Objects/";

	/** Returns the data with the methods of each BW object aggregated into one. */
	public UnassessedTestGapData aggregateBwObjects(UnassessedTestGapData data) {
		List<UnassessedMethodData> result = new ArrayList<>();
		Map<String, List<UnassessedMethodData>> bwMethodsByPath = new LinkedHashMap<>();
		for (UnassessedMethodData method : data.getMethods()) {
			String uniformPath = method.getLocation().getUniformPath();
			if (uniformPath.startsWith(BW_OBJECTS_PATH_PREFIX)) {
				bwMethodsByPath.computeIfAbsent(uniformPath, path -> new ArrayList<>()).add(method);
			} else {
				result.add(method);
			}
		}
		if (bwMethodsByPath.isEmpty()) {
			return data;
		}
		bwMethodsByPath.forEach((path, methods) -> result.add(aggregate(path, methods)));
		return new UnassessedTestGapData(result);
	}

	/** Combines the given (non-empty) methods of one BW object into a single method. */
	private static UnassessedMethodData aggregate(String uniformPath, List<UnassessedMethodData> methods) {
		int start = Integer.MAX_VALUE;
		int end = Integer.MIN_VALUE;
		long lastChange = Long.MIN_VALUE;
		long lastTest = UnassessedMethodData.NEVER_TESTED;
		boolean added = true;
		boolean executedByCrossAnnotation = false;
		for (UnassessedMethodData method : methods) {
			OffsetBasedRegion region = method.getLocation().getRegion();
			start = Math.min(start, region.getStart());
			end = Math.max(end, region.getEnd());
			lastChange = Math.max(lastChange, method.getLastChangeTimestamp());
			lastTest = Math.max(lastTest, method.getLastTestTimestamp());
			added &= method.isAddedByLastChange();
			executedByCrossAnnotation |= method.isExecutedByCrossAnnotation();
		}
		String name = uniformPath.substring(uniformPath.lastIndexOf('/') + 1);
		return new UnassessedMethodData(new MethodLocation(uniformPath, new OffsetBasedRegion(start, end)), name,
				lastChange, lastTest, added, executedByCrossAnnotation);
	}
}
