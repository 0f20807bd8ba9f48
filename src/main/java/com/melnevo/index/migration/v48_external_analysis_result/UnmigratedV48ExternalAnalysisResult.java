package com.melnevo.index.migration.v48_external_analysis_result;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Mirrors the layout of the external analysis result of a file as stored before storage version 48
 * (one object holding every kind of data, each possibly <code>null</code>), so that the stored data
 * can be deserialized after renaming its class. Field names and types must match the stored fields.
 */
public class UnmigratedV48ExternalAnalysisResult implements Serializable {

	/** Must equal the serial version UID recorded in the stored data. */
	private static final long serialVersionUID = 1L;

	/** The line coverage, or <code>null</code>. */
	final LineCoverageInfo coverageInfo;

	/** The probe coverage, or <code>null</code>. */
	final ProbeCoverageInfo coverageProbeInfo;

	/** The dependency info, or <code>null</code>. */
	final ExternalDependencyInfo dependencyInfo;

	/** The findings, or <code>null</code>. */
	final List<IndexFinding> findings;

	/** The coverage over several files (e.g. of a test), or <code>null</code>. */
	final MultiFileRangeCoverageInfo multiFileRangeCoverageInfo;

	/** The test details, or <code>null</code>. */
	final TestDetails testDetails;

	/** The metrics by name, or <code>null</code>. */
	final PairList<String, Serializable> metrics;

	/** The metric schema changes, or <code>null</code>. */
	final List<MetricSchemaChangeEntry> metricSchemaChanges;

	/** The info on an external process step, or <code>null</code>. */
	final ExternalProcessStepInfo processInfo;

	/** The test execution, or <code>null</code>. */
	final TestExecution testExecution;

	/** Constructor. */
	UnmigratedV48ExternalAnalysisResult(LineCoverageInfo coverageInfo, ProbeCoverageInfo coverageProbeInfo,
			ExternalDependencyInfo dependencyInfo, List<IndexFinding> findings,
			MultiFileRangeCoverageInfo multiFileRangeCoverageInfo, TestDetails testDetails,
			PairList<String, Serializable> metrics, List<MetricSchemaChangeEntry> metricSchemaChanges,
			ExternalProcessStepInfo processInfo, TestExecution testExecution) {
		this.coverageInfo = coverageInfo;
		this.coverageProbeInfo = coverageProbeInfo;
		this.dependencyInfo = dependencyInfo;
		this.findings = findings;
		this.multiFileRangeCoverageInfo = multiFileRangeCoverageInfo;
		this.testDetails = testDetails;
		this.metrics = metrics;
		this.metricSchemaChanges = metricSchemaChanges;
		this.processInfo = processInfo;
		this.testExecution = testExecution;
	}
}
