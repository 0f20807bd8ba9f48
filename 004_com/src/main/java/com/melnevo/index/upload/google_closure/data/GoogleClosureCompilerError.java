package com.melnevo.index.upload.google_closure.data;

import javax.annotation.Nullable;

/** Class representing a single JavaScript compiler error. */
public class GoogleClosureCompilerError {

	/** The level of the error. */
	public final String level;

	/** An identifier for the error type. */
	@Nullable
	public final String key;

	/** A description of the error. */
	@Nullable
	public final String description;

	/** The source file with the error. */
	@Nullable
	public final String source;

	/** Line in file where the erroneous sections starts. */
	@Nullable
	public final Integer line;

	/** Column in line where the erroneous section starts. */
	@Nullable
	public final Integer column;

	public GoogleClosureCompilerError(String level, String key, String description, String source, Integer line,
			Integer column) {
		this.level = level;
		this.key = key;
		this.description = description;
		this.source = source;
		this.line = line;
		this.column = column;
	}

}
