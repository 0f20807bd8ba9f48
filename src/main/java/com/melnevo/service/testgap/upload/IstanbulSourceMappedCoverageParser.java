package com.melnevo.service.testgap.upload;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMappingIndex;

import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.Base64DecodedSegment;
import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Parses Istanbul coverage reports (JSON: per generated file its statements with their line ranges and execution
 * counts) of generated JavaScript files and maps the covered and uncovered lines to the lines of the original sources
 * with the uploaded source maps of the application version. Lines of files without source map are taken as they are.
 */
public class IstanbulSourceMappedCoverageParser {

	/** The logger. */
	private final ILogger logger;

	/** The uploaded source maps. */
	private final JavaScriptSourceMappingIndex mappingIndex;

	/** The contents of the files, to drop lines beyond their end. */
	private final TokenElementIndex tokenElementIndex;

	/** Resolves the paths of the reports and source maps to uniform paths. */
	private final PathLookupIndex pathLookupIndex;

	/** The application version whose source maps are used. */
	private final String version;

	/** The timestamp of the coverage. */
	private final long timestamp;

	/** Constructor. */
	public IstanbulSourceMappedCoverageParser(ILogger logger, JavaScriptSourceMappingIndex mappingIndex,
			TokenElementIndex tokenElementIndex, PathLookupIndex pathLookupIndex, String version, long timestamp) {
		this.logger = logger;
		this.mappingIndex = mappingIndex;
		this.tokenElementIndex = tokenElementIndex;
		this.pathLookupIndex = pathLookupIndex;
		this.version = version;
		this.timestamp = timestamp;
	}

	/**
	 * Parses the report and returns the line coverage of each original source file found in the repository.
	 *
	 * @throws ReportParserException
	 *             if the report is not an Istanbul coverage report.
	 */
	public List<ExternalAnalysisImportInfo<?>> parseReportAndMapToOriginalSourceLines(String report)
			throws ReportParserException, StorageException {
		JsonNode files;
		try {
			files = new ObjectMapper().readTree(report);
		} catch (IOException e) {
			throw new ReportParserException("Invalid Istanbul coverage report: " + e.getMessage(), e);
		}
		if (files == null || !files.isObject()) {
			throw new ReportParserException("Invalid Istanbul coverage report: expected an object of files");
		}

		Map<String, Set<Integer>> coveredLinesByPath = new TreeMap<>();
		Map<String, Set<Integer>> uncoveredLinesByPath = new TreeMap<>();
		for (Iterator<Map.Entry<String, JsonNode>> entries = files.fields(); entries.hasNext();) {
			Map.Entry<String, JsonNode> file = entries.next();
			JsonNode statements = file.getValue().path("statementMap");
			JsonNode counts = file.getValue().path("s");
			if (!statements.isObject() || !counts.isObject()) {
				throw new ReportParserException("Invalid Istanbul coverage of " + file.getKey() + ": no statements");
			}
			String generatedPath = file.getValue().path("path").asText(file.getKey());
			JavaScriptSourceMap sourceMap = mappingIndex.getSourceMap(version,
					generatedPath.substring(generatedPath.lastIndexOf('/') + 1));
			for (Iterator<Map.Entry<String, JsonNode>> statementEntries = statements.fields(); statementEntries
					.hasNext();) {
				Map.Entry<String, JsonNode> statement = statementEntries.next();
				Map<String, Set<Integer>> target = uncoveredLinesByPath;
				if (counts.path(statement.getKey()).asInt(0) > 0) {
					target = coveredLinesByPath;
				}
				int startLine = statement.getValue().path("start").path("line").asInt();
				int endLine = statement.getValue().path("end").path("line").asInt(startLine);
				for (int line = startLine; line <= endLine; line++) {
					addOriginalLines(generatedPath, sourceMap, line, target);
				}
			}
		}
		return createImportInfos(coveredLinesByPath, uncoveredLinesByPath);
	}

	/** Adds the original lines (by source path) of the given line of the generated file to the target. */
	private static void addOriginalLines(String generatedPath, JavaScriptSourceMap sourceMap, int line,
			Map<String, Set<Integer>> target) {
		if (sourceMap == null) {
			target.computeIfAbsent(generatedPath, path -> new HashSet<>()).add(line);
			return;
		}
		List<List<Base64DecodedSegment>> mapping = sourceMap.getDecodedMapping();
		if (mapping == null || line < 1 || line > mapping.size()) {
			return;
		}
		for (Base64DecodedSegment segment : mapping.get(line - 1)) {
			if (segment != null && segment.getOriginalFileIndex() < sourceMap.getSources().size()) {
				target.computeIfAbsent(sourceMap.getSources().get(segment.getOriginalFileIndex()),
						path -> new HashSet<>()).add(segment.getOriginalLineNumber());
			}
		}
	}

	/**
	 * Creates the line coverage of each source path that resolves to a file in the repository: lines covered by any
	 * statement are fully covered, the other lines of statements not covered.
	 */
	private List<ExternalAnalysisImportInfo<?>> createImportInfos(Map<String, Set<Integer>> coveredLinesByPath,
			Map<String, Set<Integer>> uncoveredLinesByPath) throws StorageException {
		Set<String> paths = new TreeSet<>(coveredLinesByPath.keySet());
		paths.addAll(uncoveredLinesByPath.keySet());
		List<ExternalAnalysisImportInfo<?>> infos = new ArrayList<>();
		for (String path : paths) {
			Optional<String> uniformPath = pathLookupIndex.lookupBestMatchForPath(path);
			if (uniformPath.isEmpty()) {
				logger.warn("Ignoring coverage of " + path + ": no such file in the repository");
				continue;
			}
			TokenElementInfo content = tokenElementIndex.getValue(uniformPath.get());
			int lineCount = Integer.MAX_VALUE;
			if (content != null) {
				lineCount = content.getText().split("\n", -1).length;
			}
			LineCoverageInfo coverage = new LineCoverageInfo(timestamp);
			for (int line : uncoveredLinesByPath.getOrDefault(path, Set.of())) {
				if (line <= lineCount) {
					coverage.addLineCoverage(line, ELineCoverage.NOT_COVERED);
				}
			}
			for (int line : coveredLinesByPath.getOrDefault(path, Set.of())) {
				if (line <= lineCount) {
					coverage.addLineCoverage(line, ELineCoverage.FULLY_COVERED);
				}
			}
			infos.add(new ExternalAnalysisImportInfoLineCoverage(uniformPath.get(), coverage));
		}
		return infos;
	}
}
