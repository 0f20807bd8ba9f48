package org.solmerio.engine.controlflowgraph.heuristics.cpp;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;

/** Utilities for dataflow analyses of C and C++ code. */
public final class CDataflowUtils {

	/** Tokens that declare a pointer or reference in a parameter declaration. */
	private static final Set<ETokenType> POINTER_OR_REFERENCE = EnumSet.of(ETokenType.MULT, ETokenType.AND,
			ETokenType.ANDAND);

	/** Not instantiable. */
	private CDataflowUtils() {
		// utility class
	}

	/**
	 * Returns whether the given variable is a parameter of the graph's method that is declared as a
	 * pointer or reference through which the caller's value can be changed. For example, this holds
	 * for <code>int *p</code>, <code>int &amp;r</code> and <code>int * const p</code>, but not for
	 * <code>const int *p</code> or <code>int const &amp;r</code>. The parameters are read from the
	 * tokens of the graph's root node.
	 */
	public static boolean isPointerOrAddressParameterWithMutableValue(String variable, ControlFlowGraph cfg) {
		for (List<IToken> parameter : splitParameters(cfg.getRoot().getTokens())) {
			if (variable.equals(getParameterName(parameter))) {
				return isPointerOrReferenceToMutableValue(parameter);
			}
		}
		return false;
	}

	/**
	 * Splits the given tokens into parameter declarations. If the tokens contain a parenthesis, only
	 * the tokens within the outermost parentheses are used. Commas nested in parentheses, brackets or
	 * template arguments do not split.
	 */
	private static List<List<IToken>> splitParameters(List<IToken> tokens) {
		int start = 0;
		int end = tokens.size();
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.LPAREN) {
				start = i + 1;
				int closing = findClosingParenthesis(tokens, i);
				if (closing >= 0) {
					end = closing;
				}
				break;
			}
		}

		List<List<IToken>> parameters = new ArrayList<>();
		List<IToken> current = new ArrayList<>();
		int depth = 0;
		for (IToken token : tokens.subList(start, end)) {
			ETokenType type = token.getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LT || type == ETokenType.LBRACK) {
				depth++;
			} else if ((type == ETokenType.RPAREN || type == ETokenType.GT || type == ETokenType.RBRACK)
					&& depth > 0) {
				depth--;
			} else if (type == ETokenType.COMMA && depth == 0) {
				parameters.add(current);
				current = new ArrayList<>();
				continue;
			}
			current.add(token);
		}
		parameters.add(current);
		return parameters;
	}

	/** Returns the index of the parenthesis closing the one at the given index, or -1. */
	private static int findClosingParenthesis(List<IToken> tokens, int openingIndex) {
		int depth = 0;
		for (int i = openingIndex; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RPAREN) {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the name of the declared parameter: the last identifier before a default value
	 * (<code>=</code>) or array brackets, or <code>null</code> if there is none.
	 */
	private static String getParameterName(List<IToken> parameter) {
		String name = null;
		for (IToken token : parameter) {
			if (token.getType() == ETokenType.EQ || token.getType() == ETokenType.LBRACK) {
				break;
			}
			if (token.getType() == ETokenType.IDENTIFIER) {
				name = token.getText();
			}
		}
		return name;
	}

	/**
	 * Returns whether the declaration contains a pointer or reference operator and the value it
	 * points to is not const-qualified, i.e. there is no <code>const</code> between the last pointer
	 * operator and the one before it (or the start of the declaration).
	 */
	private static boolean isPointerOrReferenceToMutableValue(List<IToken> parameter) {
		int last = -1;
		int previous = -1;
		for (int i = 0; i < parameter.size(); i++) {
			if (parameter.get(i).getType() == ETokenType.EQ) {
				break;
			}
			if (POINTER_OR_REFERENCE.contains(parameter.get(i).getType())) {
				previous = last;
				last = i;
			}
		}
		if (last < 0) {
			return false;
		}
		for (int i = previous + 1; i < last; i++) {
			if (parameter.get(i).getType() == ETokenType.CONST) {
				return false;
			}
		}
		return true;
	}
}
