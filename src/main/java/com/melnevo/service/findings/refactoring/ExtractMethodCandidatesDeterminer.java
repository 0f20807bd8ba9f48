package com.melnevo.service.findings.refactoring;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.core.logging.ISolmeRioLogger;

/**
 * Determines candidates for the extract method refactoring in a single method. A candidate is a
 * sequence of consecutive sibling statements (at any nesting level) that
 * <ul>
 * <li>spans at least {@link #MIN_CANDIDATE_LINES} lines, but at most
 * {@link #MAX_METHOD_SHARE} of the method,</li>
 * <li>contains no <code>return</code> and no <code>break</code>/<code>continue</code> that would
 * leave it,</li>
 * <li>writes at most one local variable that is used after it (the return value), and</li>
 * <li>contains the given line, if one is given (e.g. the line of a nesting depth finding).</li>
 * </ul>
 * Candidates are scored by their length minus penalties for the parameters and return values the
 * new method would need.
 */
public class ExtractMethodCandidatesDeterminer {

	/** The minimal number of lines of a candidate. */
	private static final int MIN_CANDIDATE_LINES = 3;

	/** The maximal share of the method's lines a candidate may span. */
	private static final double MAX_METHOD_SHARE = 0.8;

	/** The score penalty per parameter of the extracted method. */
	private static final double PARAMETER_PENALTY = 2;

	/** The score penalty per return value of the extracted method. */
	private static final double RETURN_VALUE_PENALTY = 3;

	/** The maximal number of statements of a candidate, which bounds the effort for long methods. */
	private static final int MAX_CANDIDATE_STATEMENTS = 100;

	/** Keywords (lower case) that leave the enclosing method. */
	private static final Set<String> RETURN_KEYWORDS = new HashSet<>(Arrays.asList("return", "yield", "goto"));

	/** Keywords (lower case) that leave the enclosing loop or switch (ABAP's <code>EXIT</code> included). */
	private static final Set<String> JUMP_KEYWORDS = new HashSet<>(Arrays.asList("break", "continue", "exit"));

	/** Keywords (lower case) starting statements that catch <code>break</code> and <code>continue</code>. */
	private static final Set<String> LOOP_OR_SWITCH_KEYWORDS = new HashSet<>(
			Arrays.asList("for", "foreach", "while", "do", "switch", "loop"));

	/** The method to determine candidates for. */
	private final Method method;

	/** The line a candidate must contain, or a negative value for no such restriction. */
	private final int requiredLine;

	/** The logger. */
	private final ISolmeRioLogger logger;

	/** The local variables (parameters and declared variables) of the method. */
	private final Set<String> localVariables = new HashSet<>();

	/** Maps each identifier of the method to the offset of its last occurrence. */
	private final Map<String, Integer> lastOccurrenceOffsets = new HashMap<>();

	/**
	 * Creates a determiner.
	 *
	 * @param method
	 *            the method to determine candidates for.
	 * @param requiredLine
	 *            the line a candidate must contain, or -1 for no such restriction.
	 * @param logger
	 *            the logger.
	 */
	public ExtractMethodCandidatesDeterminer(Method method, int requiredLine, ISolmeRioLogger logger) {
		this.method = method;
		this.requiredLine = requiredLine;
		this.logger = logger;
	}

	/** Returns all candidates, best first. */
	public List<ExtractMethodCandidate> getRefactoringCandidates() {
		collectLocalVariables();
		for (IToken token : method.getEntity().includedTokens()) {
			if (token.getType() == ETokenType.IDENTIFIER) {
				lastOccurrenceOffsets.put(token.getText(), token.getOffset());
			}
		}

		Map<String, ExtractMethodCandidate> candidatesByLines = new HashMap<>();
		collectCandidates(method.getEntity(), candidatesByLines);

		List<ExtractMethodCandidate> candidates = new ArrayList<>(candidatesByLines.values());
		candidates.sort(Comparator.comparingDouble(ExtractMethodCandidate::getScore).reversed()
				.thenComparingInt(ExtractMethodCandidate::getStartLine)
				.thenComparingInt(ExtractMethodCandidate::getEndLine));
		logger.debug("Found " + candidates.size() + " extract method candidates for method "
				+ method.getEntity().getName());
		return candidates;
	}

	/**
	 * Collects the local variables of the method: its parameters, the variables defined in its
	 * control flow graph and the names of local variable declaration statements. Fields of the
	 * enclosing classes are no local variables unless shadowed by one.
	 */
	private void collectLocalVariables() {
		for (IToken parameter : ShallowParsingUtils.extractParameterNameTokens(method.getEntity())) {
			localVariables.add(parameter.getText());
		}
		for (ControlFlowNode node : method.getControlFlowGraph().listDepthFirst()) {
			for (VariableWrite write : node.getReadWriteInfo().getDefinitions()) {
				localVariables.add(write.getChangedVariable());
			}
		}
		if (method.getControlFlowGraph().getRoot() != null) {
			for (VariableWrite write : method.getControlFlowGraph().getRoot().getReadWriteInfo().getAllWrites()) {
				localVariables.add(write.getChangedVariable());
			}
		}
		for (ShallowEntity statement : ShallowParsingUtils.listPrimitiveStatements(method.getEntity().getChildren())) {
			if (statement.getName() != null && statement.getSubtype() != null
					&& statement.getSubtype().toLowerCase(Locale.ROOT).contains("variable")) {
				localVariables.add(statement.getName());
			}
		}
		// Globals are still accessible from the extracted method, so they never become parameters.
		localVariables.removeAll(getShadowingFreeGlobals());
	}

	/** Returns the fields of the enclosing classes that are not also declared as local variables. */
	private Set<String> getShadowingFreeGlobals() {
		Set<String> globals = new HashSet<>(method.getGlobalVariables());
		Set<String> parameters = new HashSet<>();
		for (IToken parameter : ShallowParsingUtils.extractParameterNameTokens(method.getEntity())) {
			parameters.add(parameter.getText());
		}
		for (ShallowEntity statement : ShallowParsingUtils.listPrimitiveStatements(method.getEntity().getChildren())) {
			if (statement.getName() != null && statement.getSubtype() != null
					&& statement.getSubtype().toLowerCase(Locale.ROOT).contains("variable")) {
				parameters.add(statement.getName());
			}
		}
		globals.removeAll(parameters);
		return globals;
	}

	/**
	 * Collects the candidates among the child statements of the given entity and, recursively, of
	 * all nested statements.
	 */
	private void collectCandidates(ShallowEntity parent, Map<String, ExtractMethodCandidate> candidatesByLines) {
		List<ShallowEntity> statements = parent.getChildrenOfType(EShallowEntityType.STATEMENT);
		for (int start = 0; start < statements.size(); start++) {
			RangeInfo range = new RangeInfo();
			for (int end = start; end < statements.size() && end - start < MAX_CANDIDATE_STATEMENTS; end++) {
				range.add(statements.get(end));
				ExtractMethodCandidate candidate = createCandidate(range);
				if (candidate != null) {
					candidatesByLines.putIfAbsent(candidate.getStartLine() + ":" + candidate.getEndLine(), candidate);
				}
			}
		}
		for (ShallowEntity statement : statements) {
			if (statement.hasChildren()) {
				collectCandidates(statement, candidatesByLines);
			}
		}
	}

	/** Creates the candidate for the given statements, or returns null if they are no valid candidate. */
	private ExtractMethodCandidate createCandidate(RangeInfo range) {
		int length = range.endLine - range.startLine + 1;
		if (length < MIN_CANDIDATE_LINES || length > method.getLength() * MAX_METHOD_SHARE) {
			return null;
		}
		if (requiredLine >= 0 && (requiredLine < range.startLine || requiredLine > range.endLine)) {
			return null;
		}
		if (range.leavesRange) {
			return null;
		}

		Set<String> parameters = new TreeSet<>();
		Set<String> returnValues = new TreeSet<>();
		for (String identifier : range.identifiers) {
			if (!localVariables.contains(identifier)) {
				continue;
			}
			if (!range.declaredVariables.contains(identifier)) {
				parameters.add(identifier);
			}
			boolean usedAfterRange = lastOccurrenceOffsets.getOrDefault(identifier, -1) > range.endOffset;
			if (usedAfterRange && (range.declaredVariables.contains(identifier)
					|| range.writtenVariables.contains(identifier))) {
				returnValues.add(identifier);
			}
		}
		if (returnValues.size() > 1) {
			return null;
		}

		double score = length - PARAMETER_PENALTY * parameters.size() - RETURN_VALUE_PENALTY * returnValues.size();
		return new ExtractMethodCandidate(range.startLine, range.endLine, new ArrayList<>(parameters),
				new ArrayList<>(returnValues), score);
	}

	/** Accumulated information about a growing sequence of consecutive sibling statements. */
	private static class RangeInfo {

		/** The first line of the statements. */
		private int startLine = Integer.MAX_VALUE;

		/** The last line of the statements. */
		private int endLine = Integer.MIN_VALUE;

		/** The offset of the last token of the statements. */
		private int endOffset = -1;

		/** The identifiers used in the statements. */
		private final Set<String> identifiers = new HashSet<>();

		/** The variables declared in the statements. */
		private final Set<String> declaredVariables = new HashSet<>();

		/** The variables (probably) written in the statements. */
		private final Set<String> writtenVariables = new HashSet<>();

		/** Whether the statements contain a jump that leaves them. */
		private boolean leavesRange = false;

		/** Adds the next statement to the range. */
		private void add(ShallowEntity statement) {
			startLine = Math.min(startLine, statement.getStartLine());
			endLine = Math.max(endLine, statement.getEndLine());
			List<IToken> tokens = statement.includedTokens();
			if (!tokens.isEmpty()) {
				endOffset = Math.max(endOffset, tokens.get(tokens.size() - 1).getOffset());
			}
			for (int i = 0; i < tokens.size(); i++) {
				IToken token = tokens.get(i);
				String text = token.getText().toLowerCase(Locale.ROOT);
				if (RETURN_KEYWORDS.contains(text) && token.getType() != ETokenType.IDENTIFIER) {
					leavesRange = true;
				}
				if (token.getType() != ETokenType.IDENTIFIER) {
					continue;
				}
				identifiers.add(token.getText());
				if ((i + 1 < tokens.size() && isAssignmentOperator(tokens.get(i + 1))) || (i > 0
						&& (tokens.get(i - 1).getText().equals("++") || tokens.get(i - 1).getText().equals("--")))) {
					writtenVariables.add(token.getText());
				}
			}
			if (containsUncaughtJump(statement)) {
				leavesRange = true;
			}
			for (ShallowEntity nested : ShallowParsingUtils.listPrimitiveStatements(Collections.singletonList(statement))) {
				if (nested.getName() != null && nested.getSubtype() != null
						&& nested.getSubtype().toLowerCase(Locale.ROOT).contains("variable")) {
					declaredVariables.add(nested.getName());
				}
			}
		}

		/** Returns whether the token is an (compound) assignment or increment/decrement operator. */
		private static boolean isAssignmentOperator(IToken token) {
			String text = token.getText();
			if (text.equals("=") || text.equals("++") || text.equals("--")) {
				return true;
			}
			return text.length() >= 2 && text.endsWith("=") && !text.equals("==") && !text.equals("!=")
					&& !text.equals("<=") && !text.equals(">=") && !text.equals("===") && !text.equals("!==");
		}

		/**
		 * Returns whether the statement contains a <code>break</code> or <code>continue</code> that is
		 * not inside a loop or switch nested in the statement itself.
		 */
		private static boolean containsUncaughtJump(ShallowEntity statement) {
			if (startsWithOneOf(statement, LOOP_OR_SWITCH_KEYWORDS)) {
				return false;
			}
			for (IToken token : statement.ownStartTokens()) {
				if (JUMP_KEYWORDS.contains(token.getText().toLowerCase(Locale.ROOT))
						&& token.getType() != ETokenType.IDENTIFIER) {
					return true;
				}
			}
			for (ShallowEntity child : statement.getChildren()) {
				if (containsUncaughtJump(child)) {
					return true;
				}
			}
			return false;
		}

		/** Returns whether the first token of the statement is one of the given keywords. */
		private static boolean startsWithOneOf(ShallowEntity statement, Set<String> keywords) {
			List<IToken> tokens = statement.ownStartTokens();
			return !tokens.isEmpty() && keywords.contains(tokens.get(0).getText().toLowerCase(Locale.ROOT));
		}
	}
}
