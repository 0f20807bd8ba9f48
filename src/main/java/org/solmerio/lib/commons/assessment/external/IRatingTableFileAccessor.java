package org.solmerio.lib.commons.assessment.external;

/** Gives a rating access to the rated file and to files next to it (such as rating tables). */
public interface IRatingTableFileAccessor {

	/** Returns the path of the rated file. */
	String getFilePath();

	/** Returns the content of the file at the path relative to the rated file. */
	String getRelativeFileContent(String relativePath) throws ExternalRatingTableException;

	/** Sets the content of the file at the path relative to the rated file. */
	void setRelativeFileContent(String relativePath, String content) throws ExternalRatingTableException;
}
