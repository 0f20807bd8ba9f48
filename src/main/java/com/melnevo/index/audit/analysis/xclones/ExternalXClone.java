package com.melnevo.index.audit.analysis.xclones;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * One instance of a clone found by the external clone detection: a line range
 * in a file. The file is either a repository file (given by its uniform path) or
 * a scanned external file (given by its path).
 */
@ExportToJavaScript
public class ExternalXClone implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The uniform path of the repository file or the path of the external file. */
	private final String path;

	/** The first line of the clone (1-based, inclusive). */
	private final int startLine;

	/** The last line of the clone (1-based, inclusive). */
	private final int endLine;

	/** Constructor. */
	public ExternalXClone(String path, int startLine, int endLine) {
		this.path = path;
		this.startLine = startLine;
		this.endLine = endLine;
	}

	/** Returns the uniform path of the repository file or the path of the external file. */
	public String getPath() {
		return path;
	}

	/** Returns the first line of the clone (1-based, inclusive). */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the last line of the clone (1-based, inclusive). */
	public int getEndLine() {
		return endLine;
	}
}
