package com.melnevo.index.parse_log;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * A problem found when scanning or parsing a file: the file, the commit it was found at, the line and a message.
 */
public class DetailedParseLogEntry implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The uniform path of the file. */
	private final String uniformPath;

	/** The commit at which the problem was found. */
	private final CommitDescriptor commit;

	/** The line of the problem (1-based). */
	private final int line;

	/** The description of the problem. */
	private final String message;

	/** Constructor. */
	public DetailedParseLogEntry(String uniformPath, CommitDescriptor commit, int line, String message) {
		this.uniformPath = uniformPath;
		this.commit = commit;
		this.line = line;
		this.message = message;
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the commit at which the problem was found. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the line of the problem (1-based). */
	public int getLine() {
		return line;
	}

	/** Returns the description of the problem. */
	public String getMessage() {
		return message;
	}
}
