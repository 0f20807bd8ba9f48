/*
 * Turns the raw reports uploaded to an import session into parsed import infos and keeps the
 * caller's path set in step with them. processReports splits the raw-report paths off the set and
 * loads their stored import infos from the session index. For each raw report it first archives
 * it, subject to a size limit. It then parses it with a parser chosen by its format and set up
 * with the indexes this object holds, and adds the corrected contained paths back into the set.
 * All parse results are merged into the session index in one call at the end and returned. A parse
 * failure surfaces as StorageException and ends the call before that merge, although reports
 * archived earlier in the loop stay archived.
 */
package com.melnevo.index.external.input;

import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.ReportParserFactory;
import com.melnevo.index.report.parser.IPathPrefixedReportParser;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.IMatchingPathsLookup;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ExternalAnalysisReportArchiveIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementLineInfoIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.sonar.api.internal.apachecommons.io.FileUtils;

/**
 * Helper class for reading the raw reports of an external analysis upload
 * session.
 */
/* package */ class ReportIntegrator {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * processReports uses sessionIndex and pathCorrector directly; the other indexes are only
     * handed to each new parser in createReportParser.
     */
    private final ExternalAnalysisImportSessionIndex sessionIndex;
    private final IMatchingPathsLookup matchingPathsLookup;
    private final TypeIndex typeIndex;
    private final ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex;
    private final TokenElementIndex contentIndex;
    private final TokenElementLineInfoIndex tokenElementLineInfoIndex;
    private final BinaryElementIndex binaryElementIndex;
    private final PathCorrector pathCorrector;
    private final MetaIndex projectMetaIndex;

    public ReportIntegrator(ExternalAnalysisImportSessionIndex sessionIndex, IMatchingPathsLookup matchingPathsLookup,
                            TypeIndex typeIndex, ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex,
                            TokenElementIndex contentIndex, TokenElementLineInfoIndex tokenElementLineInfoIndex,
                            BinaryElementIndex binaryElementIndex, PathCorrector pathCorrector, MetaIndex projectMetaIndex) {
        this.sessionIndex = sessionIndex;
        this.matchingPathsLookup = matchingPathsLookup;
        this.typeIndex = typeIndex;
        this.externalFindingsGroupDescriptionIndex = externalFindingsGroupDescriptionIndex;
        this.contentIndex = contentIndex;
        this.tokenElementLineInfoIndex = tokenElementLineInfoIndex;
        this.binaryElementIndex = binaryElementIndex;
        this.pathCorrector = pathCorrector;
        this.projectMetaIndex = projectMetaIndex;
    }

    /**
     * Converts all (raw) report paths to {@link ExternalAnalysisImportInfos},
     * adds their contained paths to <code>paths</code>, and returns them.
     * <p>
     * The reports are also archived to the given index.
     *
     * @param paths                   The paths to include all parsed resource paths of the
     *                                reports. The set's contents will be modified.
     * @param maxReportArchiveIndexSize The maximum allowed store size of a report in the archive index in bytes. If
     *                                  a report reaches this size, it won't be archived. Use '0' for turning off the
     *                                  archive.
     */
    public List<ExternalAnalysisImportInfos> processReports(Set<ImportInfoPath> paths,
                                                            ExternalAnalysisSessionInfo session, CommitDescriptor writeCommit,
                                                            ExternalAnalysisReportArchiveIndex reportArchiveIndex, long maxReportArchiveIndexSize) throws StorageException {
        // Only paths recognized as raw report paths are processed; all other paths stay in the
        // caller's set untouched.
        Set<ImportInfoPath> reportPaths = CollectionUtils.filterToSet(paths,
                path -> ExternalAnalysisImportInfoReport.isRawReportPath(path.getOriginalPath()));
        // With no raw reports, the set is left unchanged and nothing is read from or written to
        // the session index.
        if (reportPaths.isEmpty()) {
            return new ArrayList<>();
        }
        // In the set, the raw report paths are replaced by the resource paths their reports
        // contain, which the loop below adds.
        paths.removeAll(reportPaths);

        Map<String, ExternalAnalysisImportInfos> importInfosByOriginalPath = sessionIndex
                .getImportInfos(session, CollectionUtils.map(reportPaths, ImportInfoPath::getOriginalPath));

        List<ExternalAnalysisImportInfos> newImportInfos = new ArrayList<>();
        for (ImportInfoPath reportPath : reportPaths) {
            // Every raw report path must have stored import infos; a missing entry fails the
            // assertion rather than being skipped.
            ExternalAnalysisImportInfos importInfos = importInfosByOriginalPath.get(reportPath.getOriginalPath());
            CCSMAssert.isNotNull(importInfos, "No import info found for " + reportPath.getOriginalPath());
            for (ExternalAnalysisImportInfoReport reportInfo : importInfos
                    .filterByType(ExternalAnalysisImportInfoReport.class)) {

                // Archiving runs before parsing, so a report that later fails to parse has already
                // been archived.
                archiveReportFiles(reportInfo, writeCommit, reportArchiveIndex, maxReportArchiveIndexSize);

                ExternalAnalysisImportInfos parseResult = parseReport(reportInfo, session);
                newImportInfos.add(parseResult);

                // Contained paths pass through the path corrector before they join the set.
                paths.addAll(pathCorrector.correctPaths(parseResult.getContainedPaths()));
            }
        }

        // A single merge covers all reports of this call, and it is reached only if every report
        // parsed.
        sessionIndex.insertAndMergeImportInfos(session, newImportInfos);

        return newImportInfos;
    }

    /**
     * Archive the uploaded raw report files (i.e. the associated report) in the
     * given index. The report will not be archived if its store size reaches
     * the configured maximum.
     */
    private static void archiveReportFiles(ExternalAnalysisImportInfoReport reportInfo, CommitDescriptor writeCommit,
                                           ExternalAnalysisReportArchiveIndex reportArchiveIndex, long maxReportArchiveIndexSize)
            throws StorageException {
        // A limit of zero turns archiving off completely, so not even the size check is done.
        if (maxReportArchiveIndexSize == 0) {
            return;
        }
        LOGGER.debug("Archiving uploaded reports: {}", reportInfo);
        // Determine the report's store size using a temporary in-memory index
        ExternalAnalysisReportArchiveIndex determineSizeIndex = new ExternalAnalysisReportArchiveIndex(
                new InMemoryStore());
        determineSizeIndex.storeReport(writeCommit, reportInfo.getReportUniformPath(), reportInfo.getData());
        // The limit is compared with the size the archive index would store, measured by storing
        // the report once into a throwaway in-memory index, not with the length of the report
        // data.
        long storeSize = determineSizeIndex.computeStoreSizeBytes();

        // The size must be strictly below the limit: with a 10 MB limit, a report whose stored
        // size is exactly 10 MB is only logged, not archived. Processing continues in both cases.
        if (storeSize < maxReportArchiveIndexSize) {
            reportArchiveIndex.storeReport(writeCommit, reportInfo.getReportUniformPath(), reportInfo.getData());
        } else {
            LOGGER.warn(
                    "The reports associated with upload commit {} are too big and will not be archived (maximum allowed size: {}, actual size: {})",
                    writeCommit, FileUtils.byteCountToDisplaySize(maxReportArchiveIndexSize),
                    FileUtils.byteCountToDisplaySize(storeSize));
        }
    }

    /**
     * Reads a {@link ExternalAnalysisImportInfos} from the raw report.
     */
    private ExternalAnalysisImportInfos parseReport(ExternalAnalysisImportInfoReport rawReportInfo,
                                                    ExternalAnalysisSessionInfo session) throws StorageException {
        IReportParser reportParser = createReportParser(rawReportInfo, session);
        try {
            reportParser.parseStringReport(rawReportInfo.getData(), null);
            return reportParser.getInfos();
        } catch (ReportParserException e) {
            throw new StorageException("Could not parse report", e);
        }
    }

    /**
     * Creates and initializes a report parser for the given raw report.
     */
    private IReportParser createReportParser(ExternalAnalysisImportInfoReport importInfo,
                                             ExternalAnalysisSessionInfo session) {
        // The stored format name is matched ignoring case, so "testwise_coverage" and
        // "TESTWISE_COVERAGE" select the same parser.
        EReportFormat reportFormat = EnumUtils.valueOfIgnoreCase(EReportFormat.class, importInfo.getReportFormat());
        IReportParser reportParser = ReportParserFactory.createParser(reportFormat);

        // Every parser receives the same indexes from this object plus the session's partition as
        // its connector id.
        reportParser.init(contentIndex, tokenElementLineInfoIndex, binaryElementIndex, matchingPathsLookup, typeIndex,
                externalFindingsGroupDescriptionIndex, getConnectorId(session), projectMetaIndex);

        String pathPrefix = importInfo.getPathPrefix();
        // A path prefix takes effect only for parsers that support one; for other parsers, and
        // when the prefix is empty, no prefix is set.
        if (reportParser instanceof IPathPrefixedReportParser && !StringUtils.isEmpty(pathPrefix)) {
            ((IPathPrefixedReportParser) reportParser).setPathPrefix(pathPrefix);
        }

        return reportParser;
    }

    /**
     * Returns the connector id that will be attached to all resources of the
     * report in the index.
     */
    private static String getConnectorId(ExternalAnalysisSessionInfo session) {
        // For a session on partition "sap-coverage", the connector id is "sap-coverage".
        return session.getPartition();
    }
}
