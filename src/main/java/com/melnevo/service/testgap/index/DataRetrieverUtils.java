package com.melnevo.service.testgap.index;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.index.UnassessedTestGapData;
import com.melnevo.index.testgap.index.UnassessedTestGapData.UnassessedMethodData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/** Helpers for building the unassessed test gap data in data retrievers. */
public final class DataRetrieverUtils {

	/** No instances. */
	private DataRetrieverUtils() {
	}

	/**
	 * Creates the unassessed data of the given methods for the execution of one test: the methods executed by the
	 * test count as tested at the test's timestamp, all others as never tested.
	 *
	 * @param methods the methods to report
	 * @param executedMethods the methods that the test executed
	 * @param testTimestamp the time of the test execution
	 * @param crossAnnotator determines execution in cross-annotation projects
	 */
	public static UnassessedTestGapData createUnassessedTestExecutionData(Collection<AssociatedMethodInfo> methods,
			Set<AssociatedMethodInfo> executedMethods, long testTimestamp, CrossAnnotator crossAnnotator)
			throws StorageException {
		List<UnassessedMethodData> data = new ArrayList<>(methods.size());
		for (AssociatedMethodInfo method : methods) {
			long lastTest = UnassessedMethodData.NEVER_TESTED;
			if (executedMethods.contains(method)) {
				lastTest = testTimestamp;
			}
			data.add(new UnassessedMethodData(method.getLocation(), method.getMethodName(),
					method.getLastChangedTimestamp(), lastTest, crossAnnotator.isAddedByLastChange(method),
					crossAnnotator.isExecutedByCrossAnnotation(method)));
		}
		return new UnassessedTestGapData(data);
	}
}
