package com.melnevo.index.configuration.tools;

/**
 * A rule (check) of an external analysis tool, as written to the rule files from which finding descriptions are
 * created. The fields are serialized to JSON as they are.
 */
public class Rule {

	/** The id of the rule. */
	public String id;

	/** The type of the rule. */
	public String type;

	/** The message of findings of the rule. */
	public String message;

	/** The description of the rule. */
	public String description;

	/** The default severity (finding enablement) of the rule. */
	public String severity;

	/** The category the rule belongs to. */
	public String category;
}
