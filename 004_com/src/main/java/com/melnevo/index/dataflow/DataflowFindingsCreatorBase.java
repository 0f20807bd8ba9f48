package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Base class of all {@link IDataflowFindingsCreator}s that generate Melnevo
 * findings. Subclasses must call
 * {@link #createFinding(TokenElementInfo, ControlFlowGraph, ControlFlowNode, String, List, StringOffsetTransformer, LineOffsetConverter)}
 * if a finding is to be added.
 *
 * @param <ResultT> a subclass of {@link DataflowAnalysisResult}.
 */
public abstract class DataflowFindingsCreatorBase<ResultT extends DataflowAnalysisResult<?, ?>>
		implements IDataflowFindingsCreator<ResultT> {

	/** The category for findings. */
	public static final String FINDING_CATEGORY = "Dataflow";

	/** A list of false positive filters that should be used to filter out findings. */
	private final List<IFalsePositiveFilter> filters;

	/** The group under which findings should be reported. */
	private final String groupName;

	/**
	 * The found findings. This map is filled throughout all findings creation calls
	 * of this creator and returned only once at the end.
	 */
	protected final ListMap<String, IndexFinding> findings = new ListMap<>();

	/**
	 * Constructor setting the false positive filters that all generated findings
	 * should be passed through as well as the report group under which findings
	 * should be reported.
	 */
	public DataflowFindingsCreatorBase(List<IFalsePositiveFilter> filters, String groupName) {
		// Filters are consulted for every candidate finding, so the list must be non-null by then.
		// An empty list keeps every finding.
		this.filters = filters;
		this.groupName = groupName;
	}

	/** {@inheritDoc} */
	@Override
	public ListMap<String, IndexFinding> createFindings(TokenElementInfo node, ResultT result,
			List<ShallowEntity> fileEntities, StringOffsetTransformer offsetTransformer,
			LineOffsetConverter rawLineOffsetConverter) throws SolmeRioException {
		// Returns the shared accumulator, not just this call's findings. Repeated calls on one
		// creator return everything collected so far.
		createFindingsInGroup(node, result, fileEntities, offsetTransformer, rawLineOffsetConverter);
		return findings;
	}

	/**
	 * Method for any subclasses to implement. Put all your creation logic here and
	 * call {@link #createFinding} for any finding your analysis found.
	 */
	protected abstract void createFindingsInGroup(TokenElementInfo element, ResultT result,
			List<ShallowEntity> fileEntities, StringOffsetTransformer offsetTransformer,
			LineOffsetConverter rawLineOffsetConverter) throws SolmeRioException;

	/**
	 * Creates a new Finding from the given parameters. The given node is expected
	 * to be the location where the wrong data flow is located.
	 */
	protected void createFinding(TokenElementInfo element, ControlFlowGraph cfg, ControlFlowNode controlFlowNode,
			String variable, List<ShallowEntity> fileEntities, StringOffsetTransformer offsetTransformer,
			LineOffsetConverter rawLineOffsetConverter) throws SolmeRioException {
		// The first filter that matches drops the finding. No location or message is computed for
		// filtered findings.
		for (IFalsePositiveFilter filter : filters) {
			if (filter.isFiltered(element, fileEntities, cfg, controlFlowNode, variable)) {
				return;
			}
		}

		List<IToken> tokens = controlFlowNode.getTokens();
		// The finding location spans all tokens of the node, mapped back to raw content through
		// both converters.
		TextRegionLocation findingLocation = TaintAnalysisUtils.createLocationForTokens(tokens, element,
				offsetTransformer, rawLineOffsetConverter);
		IndexFinding finding = new IndexFinding(groupName, FINDING_CATEGORY,
				getMessage(variable, controlFlowNode, element.getLanguage()), findingLocation);
		// Findings are keyed by the element's uniform path, so all findings of one file end up
		// under one key.
		findings.add(element.getUniformPath(), finding);
	}

	/**
	 * Builds the message for a finding on the given variable at the given node; the language lets
	 * subclasses vary the wording.
	 */
	protected abstract String getMessage(String name, ControlFlowNode controlFlowNode, ELanguage language);

	/**
	 * Returns the live accumulator, so later createFinding calls keep changing the returned map.
	 */
	public ListMap<String, IndexFinding> getFindings() {
		return findings;
	}

}
