package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.taintpropagation.MethodTaintGraphGenerationAnalysisRunner;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.controlflowgraph.DataflowConfiguration;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.resource.TokenElement;
import org.solmerio.engine.sourcecode.resource.TokenResource;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Runs the enabled dataflow analyses on the added and changed elements of the content index and synchronizes their
 * findings into the findings index. Before the control flow graphs are built, the configured token stream
 * transformations rewrite the tokens of each element (e.g. to turn a custom assert into an <code>if</code>).
 */
@ASolmeRioProcessor(description = "Runs the dataflow analyses and synchronizes their findings.")
public class DataFlowFindingsSynchronizer extends ContentIndexInputProcessorBase {

	/** The findings partition of the dataflow findings. */
	public static final String FINDING_PARTITION = "dataflow";

	/** The prefix of the variables of transformation patterns. */
	private static final String PATTERN_VARIABLE_PREFIX = "$";

	/** The index to synchronize the findings to. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The index to synchronize the findings to.")
	public FindingsIndex findingsIndex;

	/** The index to read the findings schema from. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to read the schema from.")
	public FindingsSchemaIndex schemaIndex;

	/** Whether the dead store analysis runs. */
	@ASolmeRioFieldParameter(parameter = "enable-dead-store", attribute = "processor", optional = true, description = "Whether the dead store analysis runs.")
	public boolean deadStoreEnabled = true;

	/** Whether the null pointer analysis runs. */
	@ASolmeRioFieldParameter(parameter = "enable-null-pointer", attribute = "processor", optional = true, description = "Whether the null pointer analysis runs.")
	public boolean nullPointerEnabled = true;

	/** Whether unused parameters are only reported for static and private methods. */
	@ASolmeRioFieldParameter(parameter = "config", attribute = "reportUnusedStaticAndPrivateMethodParameters", optional = true, description = "Whether unused parameters are only reported for static and private methods.")
	public boolean reportUnusedStaticAndPrivateMethodParameters = true;

	/** Generates the method taint graphs from the control flow graphs; not run if <code>null</code>. */
	@ASolmeRioParameterObject
	public MethodTaintGraphGenerationAnalysisRunner taintGraphRunner;

	/** The values whose assignment is never reported as a dead store. */
	private final List<String> trivialValues = new ArrayList<>();

	/** The identifiers whose presence in a method filters its null pointer findings. */
	private final List<String> identifierBasedFilters = new ArrayList<>();

	/** The token stream transformations: language name, search pattern and replacement pattern. */
	private final List<String[]> transformations = new ArrayList<>();

	/** Adds a value whose assignment is never reported as a dead store. */
	@ASolmeRioParameter(name = "trivialValues", description = "A value whose assignment is never reported as a dead store.")
	public void addTrivialValue(
			@ASolmeRioAttribute(name = "trivialValues", description = "The value.") String trivialValue) {
		trivialValues.add(trivialValue);
	}

	/** Adds an identifier whose presence in a method filters its null pointer findings. */
	@ASolmeRioParameter(name = "identifierBasedFilter", description = "An identifier whose presence in a method filters its null pointer findings.")
	public void addIdentifierBasedFilter(
			@ASolmeRioAttribute(name = "identifier", description = "The identifier.") String identifier) {
		identifierBasedFilters.add(identifier);
	}

	/** Adds a token stream transformation. */
	@ASolmeRioParameter(name = "transformation", description = "A transformation of the token stream before parsing.")
	public void addTransformation(
			@ASolmeRioAttribute(name = "language", description = "The name of the language.") String language,
			@ASolmeRioAttribute(name = "searchPattern", description = "The pattern to search; $-variables match any tokens.") String searchPattern,
			@ASolmeRioAttribute(name = "replacementPattern", description = "The replacement; $-variables insert the matched tokens.") String replacementPattern) {
		transformations.add(new String[] { language, searchPattern, replacementPattern });
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		List<TokenElementInfo> elements = new ArrayList<>();
		Map<String, CfgConstructorResult> cfgResults = new HashMap<>();
		for (TokenElementInfo element : contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings())) {
			if (element == null || element.isFilteredCompletely()
					|| !DataFlowHeuristicFactory.supportsLanguage(element.getLanguage())
					|| !ShallowParserFactory.supportsLanguage(element.getLanguage())) {
				continue;
			}
			List<IToken> tokens = transform(element.getTokens(), element.getLanguage());
			List<ShallowEntity> entities;
			try {
				entities = ShallowParserFactory.createParser(element.getLanguage()).parseTopLevel(tokens);
			} catch (ShallowParserException e) {
				throw new SolmeRioException("Cannot parse " + element.getUniformPath() + ": " + e.getMessage(), e);
			}
			cfgResults.put(element.getUniformPath(), new CfgConstructorResult(CFGConstructor
					.getControlFlowGraphs(element.getLanguage(), element.getUniformPath(), entities, getLogger()), entities));
			elements.add(element);
		}

		ListMap<String, IndexFinding> findings = new ListMap<>();
		for (EDataflowAnalysis analysis : EDataflowAnalysis.values()) {
			if (isEnabled(analysis)) {
				DataflowAnalysisRunner runner = new DataflowAnalysisRunner(cfgResults, getLogger());
				runner.config = new DataflowConfiguration(reportUnusedStaticAndPrivateMethodParameters, trivialValues,
						identifierBasedFilters);
				runner.analysisType = analysis;
				findings.addAll(runner.process(elements));
			}
		}

		if (taintGraphRunner != null) {
			TokenResource root = new TokenResource();
			for (TokenElementInfo element : elements) {
				TokenElement tokenElement = new TokenElement(element, root);
				tokenElement.setValue("CFGs", cfgResults.get(element.getUniformPath()).getGraphs());
				root.addElement(tokenElement);
			}
			taintGraphRunner.init(getProcessorInfo());
			taintGraphRunner.setInput(root);
			taintGraphRunner.process();
		}

		findingsIndex.removeFindings(FINDING_PARTITION, contentDelta.getDeletedKeysAsStrings());
		PairList<String, ArrayList<IndexFinding>> findingsByPath = new PairList<>();
		for (String path : contentDelta.getAddedOrChangedKeysAsStrings()) {
			List<IndexFinding> pathFindings = findings.getCollection(path);
			findingsByPath.add(path, pathFindings == null ? new ArrayList<>() : new ArrayList<>(pathFindings));
		}
		findingsIndex.setFindings(FINDING_PARTITION, findingsByPath, schemaIndex.getFindingsSchema());
		return null;
	}

	/** Returns whether the analysis is enabled and available in this build. */
	private boolean isEnabled(EDataflowAnalysis analysis) {
		if (analysis == EDataflowAnalysis.DEAD_STORE ? !deadStoreEnabled : !nullPointerEnabled) {
			return false;
		}
		try {
			analysis.createAnalysis();
			return true;
		} catch (UnsupportedOperationException e) {
			getLogger().warn("Skipping dataflow analysis " + analysis + ": " + e.getMessage());
			return false;
		}
	}

	/** Applies the transformations of the language to the tokens, in the order they were added. */
	private List<IToken> transform(List<IToken> tokens, ELanguage language) {
		List<IToken> result = new ArrayList<>(tokens);
		for (String[] transformation : transformations) {
			if (language.name().equalsIgnoreCase(transformation[0])) {
				result = applyTransformation(result, ScannerUtils.getTokens(transformation[1], language),
						ScannerUtils.getTokens(transformation[2], language), language);
			}
		}
		return result;
	}

	/**
	 * Replaces each match of the search pattern by the replacement. A variable (<code>$name</code>) of the search
	 * matches a non-empty token sequence with balanced parentheses; the replacement inserts it. The new tokens take
	 * the position of the matched tokens, so findings on them point to the original code.
	 */
	private static List<IToken> applyTransformation(List<IToken> tokens, List<IToken> search,
			List<IToken> replacement, ELanguage language) {
		if (search.isEmpty()) {
			return tokens;
		}
		List<IToken> result = new ArrayList<>();
		int i = 0;
		while (i < tokens.size()) {
			Map<String, List<IToken>> bindings = new HashMap<>();
			int end = match(tokens, i, search, 0, bindings);
			if (end <= i) {
				result.add(tokens.get(i));
				i++;
				continue;
			}
			IToken first = tokens.get(i);
			IToken last = tokens.get(end - 1);
			for (IToken token : replacement) {
				if (isVariable(token) && bindings.containsKey(token.getText())) {
					result.addAll(bindings.get(token.getText()));
				} else {
					result.add(new TransformedToken(token.getType(), token.getText(), first, last, language));
				}
			}
			i = end;
		}
		return result;
	}

	/**
	 * Matches the pattern from the pattern index against the tokens from the token index; returns the index after the
	 * match, or -1. Bindings of variables are added to the map.
	 */
	private static int match(List<IToken> tokens, int tokenIndex, List<IToken> pattern, int patternIndex,
			Map<String, List<IToken>> bindings) {
		if (patternIndex == pattern.size()) {
			return tokenIndex;
		}
		IToken patternToken = pattern.get(patternIndex);
		if (!isVariable(patternToken)) {
			if (tokenIndex < tokens.size() && tokens.get(tokenIndex).getType() == patternToken.getType()
					&& tokens.get(tokenIndex).getText().equals(patternToken.getText())) {
				return match(tokens, tokenIndex + 1, pattern, patternIndex + 1, bindings);
			}
			return -1;
		}
		int depth = 0;
		for (int end = tokenIndex; end < tokens.size(); end++) {
			ETokenType type = tokens.get(end).getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
				depth++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
				depth--;
			} else if (type == ETokenType.SEMICOLON && depth == 0) {
				return -1;
			}
			if (depth < 0) {
				return -1;
			}
			if (depth == 0) {
				Map<String, List<IToken>> candidate = new HashMap<>(bindings);
				candidate.put(patternToken.getText(), new ArrayList<>(tokens.subList(tokenIndex, end + 1)));
				int result = match(tokens, end + 1, pattern, patternIndex + 1, candidate);
				if (result >= 0) {
					bindings.putAll(candidate);
					return result;
				}
			}
		}
		return -1;
	}

	/** Returns whether the pattern token is a variable. */
	private static boolean isVariable(IToken token) {
		return token.getType() == ETokenType.IDENTIFIER && token.getText().startsWith(PATTERN_VARIABLE_PREFIX)
				&& token.getText().length() > PATTERN_VARIABLE_PREFIX.length();
	}

	/** A token inserted by a transformation, placed at the region of the tokens it replaces. */
	private static final class TransformedToken implements IToken {

		/** The type. */
		private final ETokenType type;

		/** The text. */
		private final String text;

		/** The first replaced token. */
		private final IToken first;

		/** The last replaced token. */
		private final IToken last;

		/** The language. */
		private final ELanguage language;

		/** Constructor. */
		private TransformedToken(ETokenType type, String text, IToken first, IToken last, ELanguage language) {
			this.type = type;
			this.text = text;
			this.first = first;
			this.last = last;
			this.language = language;
		}

		/** {@inheritDoc} */
		@Override
		public ETokenType getType() {
			return type;
		}

		/** {@inheritDoc} */
		@Override
		public String getText() {
			return text;
		}

		/** {@inheritDoc} */
		@Override
		public int getOffset() {
			return first.getOffset();
		}

		/** {@inheritDoc} */
		@Override
		public int getEndOffset() {
			return last.getEndOffset();
		}

		/** {@inheritDoc} */
		@Override
		public int getLineNumber() {
			return first.getLineNumber();
		}

		/** {@inheritDoc} */
		@Override
		public String getOriginId() {
			return first.getOriginId();
		}

		/** {@inheritDoc} */
		@Override
		public ELanguage getLanguage() {
			return language;
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return type + " '" + text + "' (transformed)";
		}
	}
}
