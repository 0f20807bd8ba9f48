package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResult;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Contains the content and findings for a file in an external analysis
 * artifact.
 */
public class ExternalAnalysisImportInfo<T> implements Serializable {

	/** Version */
	private static final long serialVersionUID = 1L;

	/** Uniform path of the file. */
	private String uniformPath;

	/** The partition of the upload this info came from. May be <code>null</code> if not set. */
	@Nullable
	private String partition;

	/** Contents of the file. */
	@Nullable
	private final String content;

	/** Findings for the file. */
	private final List<DetachedFinding> findings = new ArrayList<>();

	/**
	 * Coverage info for the given file. May be <code>null</code> if none
	 * available.
	 */
	@Nullable
	private final LineCoverageInfo coverageInfo;

	/**
	 * Process step info. May be <code>null</code> if no process info is
	 * available.
	 */
	@Nullable
	private final ExternalProcessStepInfo processInfo;

	/** Metrics for the given file. May be <code>null</code> if none available. */
	@Nullable
	private final PairList<String, Serializable> metrics;

	/**
	 * Library types for the file. May be <code>null</code> if none available.
	 */
	@Nullable
	private final Set<String> libraryTypes;

	/**
	 * Dependency information for the file. May be <code>null</code> if none available.
	 */
	@Nullable
	private final ExternalDependencyInfo dependencyInfo;

	/**
	 * Metric schema changes. May be <code>null</code> if none available.
	 */
	@Nullable
	private final List<MetricSchemaChangeEntry> metricChanges;

	/** Constructor */
	public ExternalAnalysisImportInfo(String uniformPath, String content,
			List<DetachedFinding> findings, LineCoverageInfo coverageInfo,
			ExternalProcessStepInfo processInfo, PairList<String, Serializable> metrics,
			Collection<String> libraryTypes, List<MetricSchemaChangeEntry> metricChanges,
			ExternalDependencyInfo dependencyInfo) {
		// Apart from findings and library types, all arguments are stored by reference and may be
		// null.
		this.uniformPath = uniformPath;
		this.content = content;
		// Metrics are not copied; null stays null and getMetrics returns null.
		this.metrics = metrics;

		// Findings are copied into the own list, and null leaves it empty, so getFindings never
		// returns null.
		if (findings != null) {
			this.findings.addAll(findings);
		}

		this.coverageInfo = coverageInfo;
		this.processInfo = processInfo;

		// Copied into a HashSet, which drops duplicates. Null is kept as null, but getLibraryTypes
		// turns it into an empty set.
		if (libraryTypes != null) {
			this.libraryTypes = new HashSet<>(libraryTypes);
		} else {
			this.libraryTypes = null;
		}

		this.dependencyInfo = dependencyInfo;
		// Null means the metric schema did not change.
		this.metricChanges = metricChanges;
	}

	/** Constructor for a typed info (a subclass) whose data is given by {@link #getData()}. */
	protected ExternalAnalysisImportInfo(String uniformPath) {
		this(uniformPath, null, null, null, null, null, null, null, null);
	}

	/** Constructor */
	public ExternalAnalysisImportInfo(String uniformPath, String content,
			List<DetachedFinding> findings, LineCoverageInfo coverageInfo,
			ExternalProcessStepInfo processInfo, PairList<String, Serializable> metrics,
			Collection<String> libraryTypes) {

		// No metric schema changes and no dependency info.
		this(uniformPath, content, findings, coverageInfo, processInfo, metrics, libraryTypes, null,
				null);
	}

	/**
	 * Creates a new info without content, findings or metrics, but with the given coverage
	 * info.
	 */
	public static ExternalAnalysisImportInfo createInfoForCoverage(String uniformPath,
			LineCoverageInfo coverageInfo) {
		// Only the path and coverage are set; getFindings and getLibraryTypes still return empty
		// collections.
		return new ExternalAnalysisImportInfo(uniformPath, null, null, coverageInfo, null, null,
				null, null, null);
	}

	/***
	 * Creates a new info without content, findings or metrics, but with the given dependency
	 * info.
	 */
	public static ExternalAnalysisImportInfo createInfoForDependencies(String uniformPath,
			ExternalDependencyInfo dependencyInfo) {
		return new ExternalAnalysisImportInfo(uniformPath, null, null, null, null, null, null, null,
				dependencyInfo);
	}

	/**
	 * Creates a new info without content, findings or metrics, but with the given process
	 * info.
	 */
	public static ExternalAnalysisImportInfo createInfoForProcessStep(String uniformPath,
			ExternalProcessStepInfo processStep) {
		// The shorter constructor leaves metric changes and dependency info null.
		return new ExternalAnalysisImportInfo(uniformPath, null, null, null, processStep, null,
				null);
	}

	/** Returns the uniform path of the element. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Sets the uniform path of the element. */
	protected void setUniformPath(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** Sets the partition of the upload this info came from. */
	public void setPartition(String partition) {
		this.partition = partition;
	}

	/**
	 * Returns the imported data of a typed info. Only the typed infos (the subclasses) hold such data; this class
	 * holds its data in the separate fields.
	 */
	public T getData() {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " holds no typed data");
	}

	/** Creates the analysis result that stores the data of a typed info (see {@link #getData()}). */
	public ExternalAnalysisResult<?> createAnalysisResult() {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " creates no typed analysis result");
	}

	/**
	 * Returns whether locations in the data refer to the imported content and must be adjusted to the indexed
	 * content, i.e. whether {@link #createAdjustedAnalysisResult} must be used instead of
	 * {@link #createAnalysisResult()}.
	 */
	public boolean requiresLocationAdjustment() {
		return false;
	}

	/**
	 * Creates the analysis result with the locations in the data adjusted to the indexed content. Infos whose data
	 * holds no locations return {@link #createAnalysisResult()}.
	 *
	 * @param locationAdjuster
	 *            maps locations in the imported content to the indexed content.
	 * @param uniformPath
	 *            the (corrected) uniform path of the indexed element.
	 * @param findingsAdjuster
	 *            adjusts imported findings to the indexed content.
	 * @param dependencyAdjuster
	 *            adjusts imported dependency info to the indexed content.
	 * @param logger
	 *            logs problems during the adjustment.
	 */
	public ExternalAnalysisResult<?> createAdjustedAnalysisResult(LocationAdjuster locationAdjuster, String uniformPath,
			CollectionUtils.FunctionWithException<List<DetachedFinding>, List<IndexFinding>, SolmeRioException> findingsAdjuster,
			Function<ExternalDependencyInfo, ExternalDependencyInfo> dependencyAdjuster, ILogger logger)
			throws SolmeRioException {
		return createAnalysisResult();
	}

	/** Returns the content. */
	public String getContent() {
		return content;
	}

	/** Returns the findings. */
	public UnmodifiableList<DetachedFinding> getFindings() {
		// A read-only view of the internal list, not a snapshot.
		return CollectionUtils.asUnmodifiable(findings);
	}

	/** Returns the coverage info. */
	public LineCoverageInfo getCoverageInfo() {
		return coverageInfo;
	}

	/** Returns the process info. */
	public ExternalProcessStepInfo getProcessInfo() {
		return processInfo;
	}

	/** Returns metrics. */
	public PairList<String, Serializable> getMetrics() {
		return metrics;
	}

	/** Returns library types. */
	public UnmodifiableSet<String> getLibraryTypes() {
		if (libraryTypes == null) {
			// Callers never see null for library types.
			return CollectionUtils.emptySet();
		}
		return CollectionUtils.asUnmodifiable(libraryTypes);
	}

	/** Returns the dependency info. */
	public ExternalDependencyInfo getDependencyInfo() {
		return dependencyInfo;
	}

	/**
	 * Returns all metric changes if the metric schema was changed between the currently
	 * uploaded and the previous snapshot. Otherwise list is null.
	 */
	public List<MetricSchemaChangeEntry> getMetricChanges() {
		return metricChanges;
	}
}
