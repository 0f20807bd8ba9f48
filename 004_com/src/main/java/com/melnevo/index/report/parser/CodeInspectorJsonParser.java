/*
 * Turns a JSON array of Code Inspector records into line findings. parseReport requires a report
 * path, deserializes the array and stores it under that path. collectFindings later maps each
 * stored path to an ABAP file name, resolves that to a uniform path and adds one finding per
 * record, skipping reports whose path does not resolve.
 */
package com.melnevo.index.report.parser;

import com.melnevo.index.gitbridge.abap.code_inspector.CodeInspectorData;
import com.melnevo.index.gitbridge.abap.code_inspector.CodeInspectorGitUtils;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/** Parses findings collected by the SAP Code Inspector exported as JSON. */
public class CodeInspectorJsonParser extends FindingCollectingReportParserBase {

	/**
	 * Report path paired with its records; parseReport fills it and collectFindings reads it, so
	 * parseReport has to run first.
	 */
	private final PairList<String, List<CodeInspectorData>> entries = new PairList<>();

	@Override
	protected void resetState() {
		// ReportParserBase.parse is final and calls this first, so only the records of the latest
		// parsed report remain.
		entries.clear();
	}

	@Override
	protected void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		try {
			// The path argument is evaluated before deserialization, so a missing path fails
			// without reading the JSON.
			entries.add(
					reportPath.orElseThrow(() -> new ReportParserException("Report path not provided!")),
					Arrays.asList(JsonUtils.deserializeFromJson(report, CodeInspectorData[].class)));
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (Pair<String, List<CodeInspectorData>> entry : entries) {
			String reportFileName = entry.getFirst();
			List<CodeInspectorData> data = entry.getSecond();

			String reportPath = CodeInspectorGitUtils.buildAbapFileName(reportFileName);

			Optional<String> uniformPath = resolvePath(reportPath);
			// Records of a report whose file cannot be resolved are dropped without an error.
			if (!uniformPath.isPresent()) {
				continue;
			}

			for (CodeInspectorData dataEntry : data) {
				addFindingForPath(uniformPath.get(), createLineFinding(dataEntry.getStartLine(), uniformPath.get(),
						dataEntry.getFindingTypeId(), "Code Inspector", dataEntry.getMessage()));
			}
		}
	}

	@Override
	protected boolean expectEmptyFindings() {
		return true;
	}
}
