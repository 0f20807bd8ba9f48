/*
 * Turns the facts of a liveness analysis into findings for stored values that are never read. The
 * graph is walked depth first, and the graphs of lambdas held by a node are handled before the
 * node itself, sharing the same result facts. Each write in a non-synthetic node whose variable is
 * DEAD at that node is reported through the base class's filtering and finding creation, unless
 * the node also reads the variable through a pre-increment. Messages tell parameters apart from
 * ordinary variables.
 */
package com.melnevo.index.dataflow.deadstore;

import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.DataflowFindingsCreatorBase;
import com.melnevo.index.dataflow.deadstore.DeadStoreAnalysis.ELiveness;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.string.LineOffsetConverter;

public class DeadStoreAnalysisFindingsCreator
		extends DataflowFindingsCreatorBase<DataflowAnalysisResult<String, DeadStoreAnalysis.ELiveness>> {

	public static final String FINDINGS_GROUP = "Unused variable or parameter";

	/**
	 * All findings of this creator go to one group, so its name is fixed here.
	 */
	public DeadStoreAnalysisFindingsCreator(List<IFalsePositiveFilter> filters) {
		super(filters, FINDINGS_GROUP);
	}

	@Override
	protected void createFindingsInGroup(TokenElementInfo element,
			DataflowAnalysisResult<String, ELiveness> result, List<ShallowEntity> fileEntities,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter)
			throws SolmeRioException {

		ControlFlowGraph cfg = result.getControlFlowGraph();
		createFindingsForControlFlowGraph(element, result, cfg, fileEntities, offsetTransformer, rawLineOffsetConverter);
	}

	private void createFindingsForControlFlowGraph(TokenElementInfo element,
			DataflowAnalysisResult<String, ELiveness> result, ControlFlowGraph cfg,
			List<ShallowEntity> fileEntities, StringOffsetTransformer offsetTransformer,
			LineOffsetConverter rawLineOffsetConverter) throws SolmeRioException {
		// Lambda graphs are passed as the cfg of their own findings, so filters see the graph the
		// node really belongs to.
		for (ControlFlowNode node : cfg.listDepthFirst()) {
			for (ControlFlowGraph lambdaCfg : node.getLambdas()) {
				createFindingsForControlFlowGraph(element, result, lambdaCfg, fileEntities, offsetTransformer,
						rawLineOffsetConverter);
			}
			createFindingsForNode(element, result, cfg, node, fileEntities, offsetTransformer, rawLineOffsetConverter);
		}
	}

	private void createFindingsForNode(TokenElementInfo element,
			DataflowAnalysisResult<String, ELiveness> result, ControlFlowGraph cfg,
			ControlFlowNode node, List<ShallowEntity> fileEntities, StringOffsetTransformer offsetTransformer,
			LineOffsetConverter rawLineOffsetConverter) throws SolmeRioException {

		// synthetic nodes are not considered for dead-store analyses
		if (node.isSynthetic()) {
			return;
		}

		// A node may write several variables, and each is checked on its own, so one node can
		// yield several findings.
		for (VariableWrite write : node.getReadWriteInfo().getAllWrites()) {
			String variable = write.getChangedVariable();
			ELiveness liveness = result.getFacts().getValue(node, variable);
			// Both conditions must hold. For the tokens "b = ++a ;" the write of a may be DEAD,
			// but the ++a read in the same node suppresses the finding.
			if (liveness == ELiveness.DEAD && !variableIsReadAfterWrite(node, variable)) {
				createFinding(element, cfg, node, variable, fileEntities, offsetTransformer, rawLineOffsetConverter);
			}
		}
	}

	/** checks if the given variable is read in a C pre-increment */
	private static boolean variableIsReadAfterWrite(ControlFlowNode node, String variable) {
		List<IToken> nodeTokens = node.getTokens();

		// there is at least one token before, the ++ and the identifier
		if (nodeTokens.size() < 3) {
			// Returning false leaves the DEAD verdict alone, so a short node is still reported.
			return false;
		}

		// The search starts at token 0, and every PLUSPLUS followed by an IDENTIFIER in the node
		// is returned.
		List<Integer> positions = TokenStreamUtils.firstTokenOfTypeSequences(nodeTokens, 0, ETokenType.PLUSPLUS,
				ETokenType.IDENTIFIER);

		// recall that TokenStreamUtils.firstTokenOfTypeSequences gives us the
		// position of the first token in the ++a expression (in ++a, the
		// position returned is for ++)
		return positions.stream().anyMatch(position -> nodeTokens.get(position + 1).getText().equals(variable));
	}

	@Override
	protected String getMessage(String name, ControlFlowNode controlFlowNode, ELanguage language) {
		// A node with no predecessors is taken as the graph's entry, where parameter values
		// arrive. ABAP nodes always get the variable message, even at the entry.
		if (language != ELanguage.ABAP && controlFlowNode.getPredecessors().isEmpty()) {
			return createParameterMessage(name);
		}
		return createMessage(name);
	}

	static String createMessage(String unusedVariable) {
		return "The value assigned to variable '" + unusedVariable + "' is never read";
	}

	static String createParameterMessage(String unusedParameter) {
		return "The value of parameter '" + unusedParameter + "' is never used";
	}

}
