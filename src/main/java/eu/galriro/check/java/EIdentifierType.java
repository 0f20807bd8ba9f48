package eu.galriro.check.java;

/**
 * The kinds of identifiers compared by the casing check.
 */
public enum EIdentifierType {

	/** Class or other type names. */
	CLASS("class"),

	/** Constants. */
	CONSTANT("constant"),

	/** Fields. */
	FIELD("field"),

	/** Local variables. */
	LOCAL_VARIABLE("local variable"),

	/** Parameters. */
	PARAMETER("parameter"),

	/** Methods. */
	METHOD("method");

	/** The description used in messages. */
	private final String description;

	/** Constructor. */
	EIdentifierType(String description) {
		this.description = description;
	}

	/** Returns the description used in messages. */
	public String getDescription() {
		return description;
	}
}
