/*
 * Lists the methods of one code file that the testwise coverage index reports as covered, each
 * paired with its line region, for the web UI. processQuery rejects recursive queries and shifts
 * the requested timestamp. loadCoverageData then looks up the file's methods and filters them
 * through the coverage index. convertToLineBasedRegions turns their character offsets into line
 * regions using the file text, and adjustCoverageInfo optionally remaps those lines onto the
 * pretty-printed view of the code.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.resource.TokenElementService;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.region.SimpleRegion;
import org.solmerio.lib.commons.string.LineOffsetUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * This service returns all methods of an element that have testwise coverage, together with their regions and line
 * regions.
 */
@ASolmeRioService(id = MethodsWithTestwiseCoverageService.SERVICE_NAME, scopes = {
		ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the test coverage data for an element. This may return null "
		+ "if no test coverage is available.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<LineBasedMethodInfo>", description = "Returns the line coverage data for an element.")
@ASolmeRioServiceParameterDoc(methods = {
		EHttpMethod.GET }, name = "pretty", description = "If this is true, the coverage is adjusted to "
				+ "match a pretty printed version of the code.")
public class MethodsWithTestwiseCoverageService extends ResourceServiceBase {

	/** Service ID of this class */
	public static final String SERVICE_NAME = "methods-with-testwise-coverage";

	@Override
	protected Object processQuery(HttpQuery query, String uniformPathString,
			HistoryAccessOption historyAccessOption, boolean recursive)
			throws StorageException, ServiceException {
		// Coverage is computed for exactly one element, so a recursive query is reported as an
		// unknown service rather than answered for a subtree.
		if (recursive) {
			throw new ServiceNotFoundException("Recursive not supported!");
		}

		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(uniformPathString);

		// The non-code branch returns an empty map, while the code branch returns a list or null,
		// so clients must accept three response shapes.
		if (!uniformPath.isCodePath()) {
			// line coverage can only be shown for code files, other files get an empty result
			return new HashMap<String, Object>();
		} else {
			// we count the changes 100ms after the timestamp to avoid having a cut-off at the
			// specified timestamp.
			HistoryAccessOption historyAccessOptionPlus100ms = historyAccessOption
					.cloneWithNewTimestamp(historyAccessOption.getBranchName(),
							historyAccessOption.getTimestamp() + 100);

			// The shifted option is passed on to both index lookups and to the content index, so
			// method regions and the text used to convert them come from the same point in time;
			// for example, a requested timestamp of 1000 is read as 1100.
			return loadCoverage(query, uniformPath, historyAccessOptionPlus100ms);
		}
	}

	/**
	 * Loads the coverage to the line
	 */
	private List<LineBasedMethodInfo> loadCoverage(HttpQuery query, UniformPath uniformPath,
			HistoryAccessOption historyAccessOption)
			throws StorageException, ServiceNotFoundException, InternalServiceException {
		// A null result from the coverage index is passed through as a null response, matching the
		// service doc that says no coverage yields null.
		PairList<String, MethodLocation> result = loadCoverageData(uniformPath, historyAccessOption);
		if (result == null) {
			return null;
		}
		TokenElementIndex contentIndex = openContentIndex(uniformPath.toString(),
				historyAccessOption);
		// The stored token element supplies the file text; without it, offsets cannot be turned
		// into lines, so the method returns null.
		TokenElementInfo elementInfo = contentIndex.getValue(uniformPath);

		if (elementInfo == null) {
			return null;
		}

		// Line regions are always computed on the unformatted text first; pretty-printing
		// adjustment is applied afterwards to those line numbers.
		List<LineBasedMethodInfo> lineBasedCoverage = convertToLineBasedRegions(result, elementInfo);

		boolean pretty = query.getBooleanParameter("pretty");

		if (pretty) {
			// The adjuster is built for the same path and history option as the coverage, so its
			// line mapping matches the text the regions were computed against.
			LocationAdjuster adjuster = TokenElementService.getPrettyPrintingAdjuster(
					uniformPath.toString(), historyAccessOption, getProjectStorageSystem());
			return adjustCoverageInfo(lineBasedCoverage, adjuster);
		} else {
			return lineBasedCoverage;
		}
	}

	/**
	 * Converts the given list of covered methods to a list of line based coverage by calculating the
	 * regions.
	 */
	private static List<LineBasedMethodInfo> convertToLineBasedRegions(
			PairList<String, MethodLocation> coverage,
			TokenElementInfo elementInfo) {
		// Regions are taken from the second element of each pair in order, so the i-th region
		// belongs to the i-th covered method.
		List<OffsetBasedRegion> offsetBasedRegions = CollectionUtils
				.map(coverage.extractSecondList(), MethodLocation::getRegion);
		List<LineBasedRegion> lineBasedRegions = LineOffsetUtils.convertToLineRegions(offsetBasedRegions,
				elementInfo.getText());
		// Pairing by position relies on the line regions list having the same length and order as
		// coverage.toList(), which holds because both derive from the same pair list.
		return CollectionUtils.combine(coverage.toList(), lineBasedRegions,
				(method, lineBasedRegion) -> new LineBasedMethodInfo(method.getFirst(),
						method.getSecond(), lineBasedRegion));

	}

	/**
	 * Adjust the given coverage info using the given location adjuster.
	 */
	private static List<LineBasedMethodInfo> adjustCoverageInfo(
			List<LineBasedMethodInfo> coverageInfo,
			LocationAdjuster adjuster) {
		// A null input list yields null, so a missing coverage result survives adjustment
		// unchanged.
		if (coverageInfo == null) {
			return null;
		}
		List<LineBasedMethodInfo> adjustedCoverageInfo = new ArrayList<>();

		for (LineBasedMethodInfo methodInfo : coverageInfo) {
			// Only the start and end lines are remapped; the method's name and offset-based
			// location are carried over untouched.
			SimpleRegion adjustedRegion = adjuster.getAdjustedRegion(methodInfo.lineRegion.getStart(),
					methodInfo.lineRegion.getEnd());
			LineBasedRegion lineRegion = new LineBasedRegion(adjustedRegion.getStart(), adjustedRegion.getEnd());
			// The fields are final, so each adjusted entry is a new object rather than a modified
			// original.
			adjustedCoverageInfo.add(new LineBasedMethodInfo(methodInfo.name, methodInfo.location, lineRegion));
		}

		return adjustedCoverageInfo;
	}

	/**
	 * Loads the methods of the given path that have testwise coverage.
	 */
	private PairList<String, MethodLocation> loadCoverageData(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		MethodInfoIndex methodInfoIndex = openProjectIndex(MethodInfoIndex.class, historyAccessOption);
		// Only methods registered for exactly this path are considered, so methods of nested or
		// sibling paths never appear in the result.
		List<AssociatedMethodInfo> methods = methodInfoIndex
				.getAssociatedMethodInfosForExactPaths(Collections.singletonList(uniformPath.toString()));

		TestsToMethodsMapIndex coverageIndex = openProjectIndex(TestsToMethodsMapIndex.class, historyAccessOption);

		// The coverage index decides which of these methods count as covered; the returned pairs
		// hold the method name and its location.
		return coverageIndex.getAllMethodsWithTestwiseCoverage(methods);
	}

	/**
	 * Data-class for embedding method information with coverage information.
	 */
	@ExportToJavaScript
	public static class LineBasedMethodInfo {

		/** The name of the method. */
		public final String name;

		/** The location of the method for which the coverage information is delivered. */
		public final MethodLocation location;

		/** The line region of the method. */
		public final LineBasedRegion lineRegion;

		/** Creates a new instance with the given coverage information. */
		public LineBasedMethodInfo(String name, MethodLocation location, LineBasedRegion lineRegion) {
			this.name = name;
			this.location = location;
			this.lineRegion = lineRegion;
		}
	}
}
