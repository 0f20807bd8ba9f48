/*
 * Answers which tests cover a single method, given by a file path and a character offset range.
 * process validates the two offsets, builds a MethodLocation and shifts the history timestamp.
 * getAllCoveringTestsForMethodGrouped then asks the coverage index for the covering tests and
 * groups their uniform paths by partition into a PartitionedTestList, which is serialized as the
 * response.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.PartitionedTestSet;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * This service returns all tests with a coverage when querying with the filepath and the method-specific start and
 * endoffset
 */
@ASolmeRioService(id = TestwiseCoverageService.SERVICE_NAME, scopes = {
		ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the tests executing a given method. This may return null "
		+ "if no test coverage is available.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "PartitionedTestList", description = "Returns a map from partitions to test uniform paths")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time "
				+ "(in milliseconds since 1970) for which the data should be provided. "
				+ "This can optionally be prefixed by the name of the branch, "
				+ "followed by a colon."),
		@ASolmeRioServiceParameterDoc(name = TestwiseCoverageService.START_OFFSET_PARAMETER_NAME, description = "The character-based offset in file on"
				+ " which the method starts (at the specified time).", required = true),
		@ASolmeRioServiceParameterDoc(name = TestwiseCoverageService.END_OFFSET_PARAMETER_NAME, description = "The character-based offset in file on"
				+ " which the method ends (at the specified time).", required = true) })
public class TestwiseCoverageService extends AnalysisAwareQueryBasedCachingService {

	/** Service ID of this class */
	public static final String SERVICE_NAME = "testwise-coverage";

	/** See {@link ASolmeRioServiceParameterDoc} */
	static final String START_OFFSET_PARAMETER_NAME = "startOffset";

	/** See {@link ASolmeRioServiceParameterDoc} */
	static final String END_OFFSET_PARAMETER_NAME = "endOffset";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only read access to the current project is required, since the service returns coverage
		// data without changing anything.
		getPermissions().checkReadCurrentProject();

		// -1 serves as the marker for a missing parameter, so a client that passes -1 explicitly
		// is treated the same as one that omits it.
		int startOffset = query.getIntParameter(START_OFFSET_PARAMETER_NAME, -1);
		int endOffset = query.getIntParameter(END_OFFSET_PARAMETER_NAME, -1);

		// Both offsets are needed to identify the method; for example, a query with only
		// startOffset=10 ends up with endOffset -1 and is rejected.
		if (startOffset == -1 || endOffset == -1) {
			throw new BadRequestException("startOffset and endOffset must be set!");
		}
		UniformPath uniformPath = query.getTargetAsUniformPath();
		// The method is identified purely by path and offsets, so the offsets must match the
		// region stored in the coverage index at the requested time for any tests to be found.
		MethodLocation methodLocation = new MethodLocation(uniformPath.toString(),
				new OffsetBasedRegion(startOffset, endOffset));

		// Branch and timestamp come from the query, and the 100ms shift below is applied on top of
		// whatever they resolve to.
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		// we count the changes 100ms after the timestamp to avoid having a cut-off at the specified timestamp.
		HistoryAccessOption historyAccessOptionPlus100ms = historyAccessOption
				.cloneWithNewTimestamp(historyAccessOption.getBranchName(),
						historyAccessOption.getTimestamp() + 100);
		PartitionedTestList partitionedTestList = getAllCoveringTestsForMethodGrouped(methodLocation,
				historyAccessOptionPlus100ms);

		// A null list from the lookup is serialized as is, giving the documented null response
		// when no coverage exists.
		return serializeObjectToHttp(partitionedTestList, query);
	}

	/** Returns only the list of covering tests for the given method */
	private PartitionedTestList getAllCoveringTestsForMethodGrouped(MethodLocation method,
																	HistoryAccessOption historyAccessOption) throws StorageException {
		// The index is opened at the shifted history option, so coverage recorded shortly after
		// the requested timestamp is still visible.
		TestsToMethodsMapIndex coverageIndex = openProjectIndex(TestsToMethodsMapIndex.class, historyAccessOption);
		// No covering test means the index has no coverage for the method, which is serialized as a
		// null response.
		PartitionedTestSet tests = coverageIndex.getTestsCoveringMethod(MethodId.of(method));
		// Because the empty case returns null, a non-null result always contains at least one
		// partition with at least one test.
		if (tests.isEmpty()) {
			return null;
		}
		// Being a HashMap subtype, the result carries no defined order of partitions.
		PartitionedTestList testPathsByPartition = new PartitionedTestList();
		for (PartitionAndPath test : tests) {
			// Tests are grouped by partition; for example, (p1, a), (p1, b), (p2, c) becomes {p1:
			// [a, b], p2: [c]}, with list order following the set's iteration order.
			testPathsByPartition.computeIfAbsent(test.getPartition(), partition -> new ArrayList<>()).add(test.getUniformPath());
		}
		return testPathsByPartition;
	}

	/** Class representing the entire covered test list partitioned in a map grouped by partition. */
	@SuppressWarnings("serial")
	static class PartitionedTestList extends HashMap<String, List<String>> {
	}
}
