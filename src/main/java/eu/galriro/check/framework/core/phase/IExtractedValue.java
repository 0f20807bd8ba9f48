package eu.galriro.check.framework.core.phase;

/**
 * A value extracted from a file by an {@link IGlobalExtractionPhase}, with additional information of type A.
 */
public interface IExtractedValue<A> {

	/** Returns the uniform path of the file the value was extracted from. */
	String getUniformPath();

	/** Returns the value. */
	String getValue();

	/** Returns the additional information. */
	A getAdditionalInformation();
}
