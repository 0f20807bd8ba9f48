package eu.galriro.solmerio.engine.testgap.scope.traces.javascript;

import java.io.Serializable;

/**
 * One decoded segment of a source map: a position in the generated file mapped to a position (1-based line) in an
 * original source file.
 */
public class Base64DecodedSegment implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The 0-based column in the generated file. */
	private final int generatedColumn;

	/** The index of the original file in the map's sources. */
	private final int originalFileIndex;

	/** The 1-based line in the original file. */
	private final int originalLineNumber;

	/** The 0-based column in the original file. */
	private final int originalColumn;

	/** Constructor. */
	public Base64DecodedSegment(int generatedColumn, int originalFileIndex, int originalLineNumber,
			int originalColumn) {
		this.generatedColumn = generatedColumn;
		this.originalFileIndex = originalFileIndex;
		this.originalLineNumber = originalLineNumber;
		this.originalColumn = originalColumn;
	}

	/** Returns the 0-based column in the generated file. */
	public int getGeneratedColumn() {
		return generatedColumn;
	}

	/** Returns the index of the original file in the map's sources. */
	public int getOriginalFileIndex() {
		return originalFileIndex;
	}

	/** Returns the 1-based line in the original file. */
	public int getOriginalLineNumber() {
		return originalLineNumber;
	}

	/** Returns the 0-based column in the original file. */
	public int getOriginalColumn() {
		return originalColumn;
	}
}
