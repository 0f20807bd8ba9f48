package eu.galriro.check.util.clang.misra;

/**
 * The essential type categories of MISRA C:2012 (section 8.10.2).
 */
public enum EEssentialTypeCategory {

	/** Essentially Boolean. */
	BOOLEAN("essentially Boolean"),

	/** Essentially character. */
	CHARACTER("essentially character"),

	/** Essentially signed. */
	SIGNED("essentially signed"),

	/** Essentially unsigned. */
	UNSIGNED("essentially unsigned"),

	/** Essentially enum. */
	ENUM("essentially enum"),

	/** Essentially floating. */
	FLOATING("essentially floating");

	/** The readable name used in messages. */
	public final String readableName;

	/** Constructor. */
	EEssentialTypeCategory(String readableName) {
		this.readableName = readableName;
	}
}
