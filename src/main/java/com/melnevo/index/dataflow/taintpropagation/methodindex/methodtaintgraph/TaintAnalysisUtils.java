package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/** Utility methods of the taint and dataflow analyses: finding locations and statement paths. */
public class TaintAnalysisUtils {

	/**
	 * Returns the text region in the raw (unfiltered) text of the element that the tokens cover, from the start of the
	 * first token to the end of the last one. The token offsets are in the filtered text; the transformer maps them to
	 * the raw text, whose lines the converter gives.
	 */
	public static TextRegionLocation createLocationForTokens(List<IToken> tokens, TokenElementInfo element,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		CCSMAssert.isFalse(tokens.isEmpty(), "A location needs at least one token");
		int rawStartOffset = offsetTransformer.getUnfilteredOffset(tokens.get(0).getOffset());
		int rawEndOffset = offsetTransformer.getUnfilteredOffset(tokens.get(tokens.size() - 1).getEndOffset() - 1);
		String uniformPath = element.getUniformPath();
		return new TextRegionLocation(uniformPath, uniformPath, rawStartOffset, rawEndOffset,
				rawLineOffsetConverter.getLine(rawStartOffset), rawLineOffsetConverter.getLine(rawEndOffset));
	}

	/** Returns the text region in the raw text of the element that the tokens (from its filtered text) cover. */
	public static TextRegionLocation createLocationForTokens(List<IToken> tokens, ITokenElement element) {
		StringOffsetTransformer offsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());
		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(element.getText());
		int rawStartOffset = offsetTransformer.getUnfilteredOffset(tokens.get(0).getOffset());
		int rawEndOffset = offsetTransformer.getUnfilteredOffset(tokens.get(tokens.size() - 1).getEndOffset() - 1);
		return new TextRegionLocation(element.getLocation(), element.getUniformPath(), rawStartOffset, rawEndOffset,
				lineOffsetConverter.getLine(rawStartOffset), lineOffsetConverter.getLine(rawEndOffset));
	}

	/** Returns whether the taint analyses log each element and method they process (system property below). */
	public static boolean detailedTaintAnalysisLoggingEnabled() {
		return Boolean.getBoolean("melnevo.taint-analysis.detailed-logging");
	}

	/**
	 * Returns the sinks of the statement path: the elements that are no predecessor of any other element, i.e. where
	 * the path ends.
	 */
	public static List<StatementPathElement> getSinks(List<StatementPathElement> statementPath) {
		Set<Integer> predecessorIndices = new HashSet<>();
		for (StatementPathElement element : statementPath) {
			predecessorIndices.addAll(element.getPredecessorPathElements());
		}
		List<StatementPathElement> sinks = new ArrayList<>();
		for (int i = 0; i < statementPath.size(); i++) {
			if (!predecessorIndices.contains(i)) {
				sinks.add(statementPath.get(i));
			}
		}
		return sinks;
	}
}
