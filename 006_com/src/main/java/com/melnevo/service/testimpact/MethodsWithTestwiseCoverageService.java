/*
 * Returns, for one code file, each method that at least one test covers, with its name, location
 * and line region. process checks read permission, normalizes the target path and answers non-code
 * paths with an empty object. It then reads all data 100 ms after the requested timestamp.
 * loadCoverageData joins the file's methods from the method info index with the tests-to-methods
 * index. loadCoverage converts the methods' offset regions into line regions using the file text,
 * and can shift them to a pretty-printed layout. A missing file content yields a null result.
 */
package com.melnevo.service.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.PartitionedTestSet;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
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
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.resource.TokenElementService;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.region.SimpleRegion;
import org.solmerio.lib.commons.string.LineOffsetUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Returns the methods of an element that have testwise coverage, together with their line regions.
 */
@ASolmeRioService(id = MethodsWithTestwiseCoverageService.SERVICE_NAME,
		scopes = { ESolmeRioServiceScope.PROJECT },
		type = ESolmeRioServiceType.WEB_UI)

@ASolmeRioServiceDoc(description = "Returns the test coverage data for an element. This may return null if no test coverage is available.")

@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<LineBasedMethodInfo>",
		description = "Returns the line coverage data for an element.")

@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "pretty", description = "If this is true, the coverage is adjusted "
				+ "to match a pretty printed version of the code."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") })
public class MethodsWithTestwiseCoverageService extends AnalysisAwareQueryBasedCachingService {

   /** Service name. */
   public static final String SERVICE_NAME = "methods-with-testwise-coverage";

   // Only reading the current project is required, unlike the upload service.
   @Override
   public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
      getPermissions().checkReadCurrentProject();
      HistoryAccessOption historyAccessOption = determineHistoryOption(query);
      // The path is cleaned and any trailing slash removed, so "src/A.java/" and "src/A.java"
      // resolve to the same element.
      String uniformPathString = StringUtils
            .stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
      UniformPath uniformPath = UniformPathCompatibilityUtil.convert(uniformPathString);
      // A non-code path gets an empty JSON object, not the list returned for code files.
      if (!uniformPath.isCodePath()) {
         return serializeObjectToHttp(new HashMap<>(), query);
      }
      // read the data 100ms after the requested timestamp
      HistoryAccessOption historyAccessOptionPlus100ms = historyAccessOption.cloneWithNewTimestamp(
            historyAccessOption.getBranchName(),
            historyAccessOption.getTimestamp() + 100);

      // The shifted access option is used for every read below, including the content index and
      // the pretty-printing adjuster. For example, t=1000 reads at 1100.
      return serializeObjectToHttp(loadCoverage(query, uniformPath, historyAccessOptionPlus100ms), query);
   }

   // Produces the covered methods with line regions, null when the file content is absent,
   // optionally mapped to pretty-printed lines.
   private List<LineBasedMethodInfo> loadCoverage(HttpQuery query, UniformPath uniformPath,
         HistoryAccessOption historyAccessOption) throws StorageException, ServiceNotFoundException,
         InternalServiceException {
      PairList<String, MethodLocation> result = loadCoverageData(uniformPath, historyAccessOption);
      if (result == null) {
         return null;
      }
      // The content index is opened through ResourceServiceUtils from the path string, at the same
      // shifted history option.
      TokenElementIndex contentIndex = ResourceServiceUtils
            .openContentIndex(uniformPath.toString(), historyAccessOption, getProjectStorageSystem());
      TokenElementInfo elementInfo = contentIndex.getValue(uniformPath);
      // Without stored content the offsets cannot be turned into lines, so null is returned and
      // serialized.
      if (elementInfo == null) {
         return null;
      }
      List<LineBasedMethodInfo> lineBasedCoverage = convertToLineBasedRegions(result, elementInfo);

      // When "pretty" is true, the line regions are rewritten through an adjuster built for this
      // file at the same history point.
      boolean pretty = query.getBooleanParameter("pretty");
      if (pretty) {
         // adjust coverage info to fit pretty printed text
         LocationAdjuster adjuster = TokenElementService
               .getPrettyPrintingAdjuster(uniformPath, historyAccessOption,
                     getProjectStorageSystem());
         return adjustCoverageInfo(lineBasedCoverage, adjuster);
      }

      return lineBasedCoverage;
   }

   // Regions are converted in one pass against the file text and zipped back by position. The
   // combined result relies on the converted list keeping the order and length of the method list.
   private static List<LineBasedMethodInfo> convertToLineBasedRegions(PairList<String, MethodLocation> coverage,
         TokenElementInfo elementInfo) {
      List<OffsetBasedRegion> offsetBasedRegions = CollectionUtils
            .map(coverage.extractSecondList(), MethodLocation::getRegion);

      // Offsets are turned into line regions using the element's full text.
      List<LineBasedRegion> lineBasedRegions = LineOffsetUtils
            .convertToLineRegions(offsetBasedRegions, elementInfo.getText());

      // Each pair of method name and location is joined with the line region at the same index.
      return CollectionUtils
            .combine(coverage.toList(), lineBasedRegions,
                  (method, lineBasedRegion) -> new LineBasedMethodInfo(method.getFirst(), method.getSecond(),
                        lineBasedRegion));
   }

   /**
    * Adjusts coverage info (specified as line regions) according to the
    * mapping specified by the adjuster. It is expected that the adjuster
    * adjusts the coverage line regions to ones corresponding to a pretty
    * printed version of the code.
    */
   private static List<LineBasedMethodInfo> adjustCoverageInfo(List<LineBasedMethodInfo> coverageInfo,
         LocationAdjuster adjuster) {
      // A null input passes through as null, so callers need not guard it.
      if (coverageInfo == null) {
         return null;
      }

      List<LineBasedMethodInfo> adjustedCoverageInfo = new ArrayList<>();
      for (LineBasedMethodInfo methodInfo : coverageInfo) {
         // Start and end lines are mapped by the adjuster, and the name and location are carried
         // over unchanged, so only the region reflects the pretty layout.
         SimpleRegion adjustedRegion = adjuster.getAdjustedRegion(methodInfo.lineRegion.getStart(),
               methodInfo.lineRegion.getEnd());
         LineBasedRegion lineRegion = new LineBasedRegion(adjustedRegion.getStart(), adjustedRegion.getEnd());
         adjustedCoverageInfo.add(new LineBasedMethodInfo(methodInfo.name, methodInfo.location, lineRegion));
      }

      return adjustedCoverageInfo;
   }

   // Returns name and location pairs for the file's methods that have a non-empty set of covering
   // tests. The list is empty, never null, when none qualify.
   private PairList<String, MethodLocation> loadCoverageData(UniformPath uniformPath,
         HistoryAccessOption historyAccessOption) throws StorageException {
      MethodInfoIndex methodInfoIndex = openProjectIndex(MethodInfoIndex.class, historyAccessOption);

      // Only methods recorded for exactly this path are fetched, passed as a one-element list.
      List<AssociatedMethodInfo> methods = methodInfoIndex
            .getAssociatedMethodInfosForExactPaths(Collections.singletonList(uniformPath.toString()));

      TestsToMethodsMapIndex coverageIndex = openProjectIndex(TestsToMethodsMapIndex.class, historyAccessOption);

      // Pairs the name and location of each method that any test covers.
      Map<MethodId, PartitionedTestSet> coveringTests = coverageIndex
            .getTestsCoveringMethods(CollectionUtils.map(methods, method -> MethodId.of(method.getLocation())));
      // The order follows the method list from the method info index.
      PairList<String, MethodLocation> result = new PairList<>();
      for (AssociatedMethodInfo method : methods) {
         // The key is built with MethodId.of from the location, as in the batch query, so each
         // method finds the entry returned for it.
         PartitionedTestSet tests = coveringTests.get(MethodId.of(method.getLocation()));
         // Methods with no entry or an empty test set are left out.
         if (tests != null && !tests.isEmpty()) {
            result.add(method.getMethodName(), method.getLocation());
         }
      }
      return result;
   }

   /** Represents the Methods name, method location and the line region of a method */
   @ExportToJavaScript
   public static class LineBasedMethodInfo {
      /** The method name */
      @JsonProperty("name")
      public final String name;

      /**
       * The location comes from the method info index as is, and is not changed by pretty-print
       * adjustment.
       */
      @JsonProperty("location")
      public final MethodLocation location;

      /**
       * The line region is derived from the method's offset region, and is the adjusted one when
       * "pretty" is set.
       */
      @JsonProperty("lineRegion")
      public final LineBasedRegion lineRegion;

      public LineBasedMethodInfo(String name, MethodLocation location,
            LineBasedRegion lineRegion) {
         this.name = name;
         this.location = location;
         this.lineRegion = lineRegion;
      }
   }

}
