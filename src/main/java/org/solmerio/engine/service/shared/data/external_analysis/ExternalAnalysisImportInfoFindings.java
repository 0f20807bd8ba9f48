package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Import info holding the findings that an external analysis reported for a file. Their locations refer to the
 * analyzed content and are adjusted to the indexed content when the result is created.
 */
public class ExternalAnalysisImportInfoFindings extends ExternalAnalysisImportInfo<List<DetachedFinding>> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The findings. */
	private final ArrayList<DetachedFinding> findings;

	/** Constructor. */
	public ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings) {
		super(uniformPath);
		this.findings = new ArrayList<>(findings);
	}

	/** {@inheritDoc} */
	@Override
	public List<DetachedFinding> getData() {
		return findings;
	}

	/** Creates the result with the findings as they are (timestamp 0), without location adjustment. */
	@Override
	public ExternalAnalysisResultFindings createAnalysisResult() {
		return new ExternalAnalysisResultFindings(CollectionUtils.map(findings, finding -> new IndexFinding(finding, 0)));
	}

	/** {@inheritDoc} */
	@Override
	public boolean requiresLocationAdjustment() {
		return true;
	}

	/** Creates the result with the findings adjusted by the given findings adjuster. */
	@Override
	public ExternalAnalysisResultFindings createAdjustedAnalysisResult(LocationAdjuster locationAdjuster,
			String uniformPath,
			CollectionUtils.FunctionWithException<List<DetachedFinding>, List<IndexFinding>, SolmeRioException> findingsAdjuster,
			Function<ExternalDependencyInfo, ExternalDependencyInfo> dependencyAdjuster, ILogger logger)
			throws SolmeRioException {
		return new ExternalAnalysisResultFindings(new ArrayList<>(findingsAdjuster.apply(findings)));
	}
}
