package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.DataflowFalsePositiveFilterFactory;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.DataflowConfiguration;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioKey;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Runs a dataflow analysis and creates findings.
 */
@ASolmeRioProcessor(description = "Runs a dataflow analysis and creates findings.")
public class DataflowAnalysisRunner {

	/** Key for the dataflow findings. */
	@ASolmeRioKey(description = "The dataflow findings.", type = "org.solmerio.engine.commons.findings.FindingsList")
	public static final String DATA_FLOW_FINDINGS_KEY = "Dataflow Findings";

	/** The configuration of the dataflow heuristics. */
	@ASolmeRioFieldParameter(parameter = "config", attribute = "object", description = "The configuration of the dataflow heuristics.", optional = false)
	public DataflowConfiguration config;

	/** Which dataflow analysis to run. */
	@ASolmeRioFieldParameter(parameter = "analysis", attribute = "type", description = "The analysis that is being executed.")
	public EDataflowAnalysis analysisType;

	/**
	 * For each element there might be multiple control flow graphs. Map cannot be
	 * null. Values for each key can be null or empty.
	 */
	private final Map<String, CfgConstructorResult> cfgConstructorResults;

	/** The logger. */
	private final ISolmeRioLogger logger;

	/**
	 * The findings accumulator. Maps element names to all found issues within this
	 * element.
	 */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/**
	 * The map must not be null. Elements without an entry are skipped with a warning rather than
	 * failing.
	 */
	public DataflowAnalysisRunner(Map<String, CfgConstructorResult> cfgConstructorResults, ISolmeRioLogger logger) {
		this.cfgConstructorResults = cfgConstructorResults;
		this.logger = logger;
	}

	/** Runs the dataflow analysis and creates findings. */
	public ListMap<String, IndexFinding> process(Collection<TokenElementInfo> elements) {
		for (TokenElementInfo element : elements) {
			analyzeElement(element);
		}

		// The same accumulator is returned on every call and never cleared, so a second call
		// returns the findings of the first call as well.
		return findings;
	}

	/** Analyzes a single element. */
	private void analyzeElement(TokenElementInfo element) {
		// Elements in languages without dataflow heuristics are skipped silently, without the
		// warning given for missing graphs.
		if (!DataFlowHeuristicFactory.supportsLanguage(element.getLanguage())) {
			return;
		}

		CfgConstructorResult cfgConstructorResult = cfgConstructorResults.get(element.getUniformPath());
		// A missing result or null graph list skips the whole element; an empty graph list just
		// yields no findings.
		if (cfgConstructorResult == null || cfgConstructorResult.getGraphs() == null) {
			logger.warn("Did not find any control flow graphs on element " + element.getUniformPath()
					+ ". Ignoring this element completely.");
			return;
		}

		for (ControlFlowGraph controlFlowGraph : cfgConstructorResult.getGraphs()) {
			// Each graph gets its own try, so a failure in one method loses only that method's
			// findings; remaining graphs and elements still run.
			try {
				IDataflowAnalysis analysis = analysisType.createAnalysis();
				List<IFalsePositiveFilter> filters = DataflowFalsePositiveFilterFactory.createFilters(analysisType,
						element.getLanguage(), config);
				// This local shadows the field, which is why the accumulator is reached through
				// this.findings below.
				ListMap<String, IndexFinding> findings = analysis.analyze(element, controlFlowGraph, filters, logger,
						cfgConstructorResult.getEntities());
				this.findings.addAll(findings);
			} catch (SolmeRioException | RuntimeException e) {
				logger.error("Data flow analysis " + analysisType + " failed badly in element "
						+ element.getUniformPath() + ", method " + controlFlowGraph.getMethodName(), e);
			}
		}
	}
}
