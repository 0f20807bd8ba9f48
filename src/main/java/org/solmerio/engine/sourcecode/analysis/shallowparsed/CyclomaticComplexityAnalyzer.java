package org.solmerio.engine.sourcecode.analysis.shallowparsed;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Computes the cyclomatic complexity of shallow parsed code by counting its decision points:
 * branching and looping statements, <code>case</code> labels, <code>catch</code> clauses and
 * short-circuit boolean operators.
 */
public class CyclomaticComplexityAnalyzer {

	/**
	 * Keywords (lower case) that start a statement adding a decision point. Keywords are compared by
	 * text so that the count works for all languages, e.g. ABAP's <code>ELSEIF</code>,
	 * <code>WHEN</code> and <code>LOOP</code>.
	 */
	private static final Set<String> DECISION_KEYWORDS = new HashSet<>(Arrays.asList("if", "elseif", "elsif",
			"elif", "while", "for", "foreach", "do", "loop", "case", "when", "catch", "except"));

	/** Keywords (lower case) that may precede a decision keyword in the same statement. */
	private static final Set<String> SKIPPED_LEADING_KEYWORDS = new HashSet<>(Arrays.asList("else", "}"));

	/** Boolean operator keywords (lower case) of languages that spell them out (e.g. ABAP). */
	private static final Set<String> BOOLEAN_OPERATOR_KEYWORDS = new HashSet<>(
			Arrays.asList("and", "or", "andalso", "orelse"));

	/**
	 * Returns the number of decision points in the given entities and all their descendants. The
	 * cyclomatic complexity of a single method is this number plus one.
	 */
	public static int computeComplexity(List<ShallowEntity> entities) {
		int complexity = 0;
		for (ShallowEntity statement : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.STATEMENT)) {
			complexity += countDecisionPoints(statement.ownStartTokens());
		}
		return complexity;
	}

	/**
	 * Returns the number of decision points in the start tokens of a single statement: one if it
	 * starts with a decision keyword, plus one per short-circuit boolean operator. Spelled-out
	 * boolean operators only count in statements starting with a decision keyword, as they are
	 * ambiguous elsewhere (e.g. in SQL clauses).
	 */
	private static int countDecisionPoints(List<IToken> tokens) {
		int count = 0;
		boolean isDecision = false;
		for (IToken token : tokens) {
			String text = token.getText().toLowerCase(Locale.ROOT);
			if (SKIPPED_LEADING_KEYWORDS.contains(text)) {
				continue;
			}
			isDecision = DECISION_KEYWORDS.contains(text);
			break;
		}
		if (isDecision) {
			count++;
		}
		for (IToken token : tokens) {
			if (token.getType() == ETokenType.ANDAND || token.getType() == ETokenType.OROR) {
				count++;
			} else if (isDecision && BOOLEAN_OPERATOR_KEYWORDS.contains(token.getText().toLowerCase(Locale.ROOT))) {
				count++;
			}
		}
		return count;
	}
}
