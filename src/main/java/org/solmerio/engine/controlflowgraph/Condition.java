package org.solmerio.engine.controlflowgraph;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The condition of a branching node in a control flow graph (e.g. of an <code>if</code> or a
 * loop). Besides its tokens, it records which variables it compares against null.
 */
public class Condition {

	/** The tokens of the condition expression. */
	private final List<IToken> tokens;

	/** The variables that the condition checks for (non-)nullness. */
	private final Set<String> nullCheckedVariables;

	/** Creates a condition with the given tokens and null-checked variables. */
	public Condition(List<IToken> tokens, Collection<String> nullCheckedVariables) {
		this.tokens = Collections.unmodifiableList(new ArrayList<>(tokens));
		this.nullCheckedVariables = Collections.unmodifiableSet(new LinkedHashSet<>(nullCheckedVariables));
	}

	/** Returns the tokens of the condition expression. */
	public List<IToken> getTokens() {
		return tokens;
	}

	/**
	 * Returns the variables that the condition checks for (non-)nullness, e.g. <code>x</code> for
	 * <code>x != null</code>.
	 */
	public Set<String> getNullCheckedVariables() {
		return nullCheckedVariables;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (IToken token : tokens) {
			if (builder.length() > 0) {
				builder.append(' ');
			}
			builder.append(token.getText());
		}
		return builder.toString();
	}
}
