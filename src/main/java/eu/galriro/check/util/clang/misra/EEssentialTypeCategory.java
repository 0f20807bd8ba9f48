package eu.galriro.check.util.clang.misra;

/**
 * The essential type categories of MISRA C:2012 (section 8.10.2).
 */
public enum EEssentialTypeCategory {

	/** Essentially Boolean. */
	BOOLEAN,

	/** Essentially character. */
	CHARACTER,

	/** Essentially signed. */
	SIGNED,

	/** Essentially unsigned. */
	UNSIGNED,

	/** Essentially enum. */
	ENUM,

	/** Essentially floating. */
	FLOATING
}
