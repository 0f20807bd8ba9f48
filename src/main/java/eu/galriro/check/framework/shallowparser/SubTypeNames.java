package eu.galriro.check.framework.shallowparser;

import java.util.Set;

/**
 * The subtype names that the shallow parsers give to groups of statements.
 */
public final class SubTypeNames {

	/** Subtypes of conditional statements. */
	public static final Set<String> IF_CONDITION_SUB_TYPE_NAMES = Set.of("if", "else if", "else");

	/** Subtypes of loops. */
	public static final Set<String> LOOP_SUB_TYPE_NAMES = Set.of("for", "foreach", "while", "do");

	/** No instances. */
	private SubTypeNames() {
	}
}
