package org.solmerio.engine.index.issue_reference;

import java.io.Serializable;
import java.util.Objects;

/** A reference to an issue (or spec item) in a file, e.g. an issue id in a code comment, with its line. */
public class IssueReference implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The id of the referenced issue. */
	private final String id;

	/** The line of the reference (1-based). */
	private final int lineNumber;

	/** Creates a reference. */
	public IssueReference(String id, int lineNumber) {
		this.id = id;
		this.lineNumber = lineNumber;
	}

	/** Returns the id of the referenced issue. */
	public String getId() {
		return id;
	}

	/** Returns the line of the reference. */
	public int getLineNumber() {
		return lineNumber;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IssueReference)) {
			return false;
		}
		IssueReference other = (IssueReference) obj;
		return Objects.equals(id, other.id) && lineNumber == other.lineNumber;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(id, lineNumber);
	}

	/** Returns <code>id@line</code>. */
	@Override
	public String toString() {
		return id + "@" + lineNumber;
	}
}
