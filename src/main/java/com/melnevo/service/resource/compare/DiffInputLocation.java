package com.melnevo.service.resource.compare;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** One side of a diff: a file at a commit, optionally with a line to scroll to. */
@ExportToJavaScript
public class DiffInputLocation {

	/** Value of {@link #line} if no line is given. */
	public static final int NO_LINE = -1;

	/** The uniform path of the file. */
	private final String uniformPath;

	/** The commit at which the file is shown. */
	private final CommitDescriptor commit;

	/** The line to show (1-based), or {@link #NO_LINE}. */
	private final int line;

	/** Constructor without a line. */
	public DiffInputLocation(String uniformPath, CommitDescriptor commit) {
		this(uniformPath, commit, NO_LINE);
	}

	/** Constructor. */
	public DiffInputLocation(String uniformPath, CommitDescriptor commit, int line) {
		this.uniformPath = uniformPath;
		this.commit = commit;
		this.line = line;
	}

	/** @see #uniformPath */
	public String getUniformPath() {
		return uniformPath;
	}

	/** @see #commit */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** @see #line */
	public int getLine() {
		return line;
	}
}
