package eu.galriro.check.framework.shallowparser;

/**
 * Thrown if no shallow parser can be created or a token stream cannot be parsed.
 */
public class ShallowParserException extends Exception {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ShallowParserException(String message) {
		super(message);
	}
}
