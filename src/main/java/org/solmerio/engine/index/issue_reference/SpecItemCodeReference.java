package org.solmerio.engine.index.issue_reference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A reference from code to a spec item: the file and line of the referencing comment, the code entity (e.g. method)
 * the comment belongs to, in the preprocessed and the unpreprocessed code, and, for references in tests, the uniform
 * path of the test.
 */
public class SpecItemCodeReference implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The uniform path of the file containing the reference. */
	private final String uniformPath;

	/** The line of the referencing comment (1-based), may be {@code null}. */
	private final Integer commentLineNumber;

	/** The referenced entity in the preprocessed code. */
	private final ReferencedShallowEntity referencedShallowEntity;

	/** The referenced entity in the code without preprocessing. */
	private final ReferencedShallowEntity referencedNonPreprocessedShallowEntity;

	/** The uniform path of the test containing the reference, or {@code null} if not in a test. */
	private final String testUniformPath;

	/** Creates a reference. */
	public SpecItemCodeReference(String uniformPath, Integer commentLineNumber,
			ReferencedShallowEntity referencedShallowEntity, ReferencedShallowEntity referencedNonPreprocessedShallowEntity,
			String testUniformPath) {
		this.uniformPath = uniformPath;
		this.commentLineNumber = commentLineNumber;
		this.referencedShallowEntity = referencedShallowEntity;
		this.referencedNonPreprocessedShallowEntity = referencedNonPreprocessedShallowEntity;
		this.testUniformPath = testUniformPath;
	}

	/** Returns the uniform path of the file containing the reference. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the line of the referencing comment, may be {@code null}. */
	public Integer getCommentLineNumber() {
		return commentLineNumber;
	}

	/** Returns the referenced entity in the preprocessed code. */
	public ReferencedShallowEntity getReferencedShallowEntity() {
		return referencedShallowEntity;
	}

	/** Returns the referenced entity in the code without preprocessing. */
	public ReferencedShallowEntity getReferencedNonPreprocessedShallowEntity() {
		return referencedNonPreprocessedShallowEntity;
	}

	/** Returns the uniform path of the test containing the reference, or {@code null}. */
	public String getTestUniformPath() {
		return testUniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SpecItemCodeReference)) {
			return false;
		}
		SpecItemCodeReference other = (SpecItemCodeReference) obj;
		return Objects.equals(uniformPath, other.uniformPath)
				&& Objects.equals(commentLineNumber, other.commentLineNumber)
				&& Objects.equals(referencedShallowEntity, other.referencedShallowEntity)
				&& Objects.equals(referencedNonPreprocessedShallowEntity, other.referencedNonPreprocessedShallowEntity)
				&& Objects.equals(testUniformPath, other.testUniformPath);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, commentLineNumber, referencedShallowEntity, testUniformPath);
	}

	/** A code entity (e.g. a method) referenced from a comment: its name, lines and the texts of its start tokens. */
	public static class ReferencedShallowEntity implements Serializable {

		/** Version of this class for serialization. */
		private static final long serialVersionUID = 1;

		/** The name of the entity. */
		private final String name;

		/** The first line of the entity (1-based). */
		private final int startLine;

		/** The last line of the entity (inclusive). */
		private final int endLine;

		/** The texts of the start tokens (e.g. the signature of a method). */
		private final ArrayList<String> startTokenTexts;

		/** Creates the entity. */
		public ReferencedShallowEntity(String name, int startLine, int endLine, List<String> startTokenTexts) {
			this.name = name;
			this.startLine = startLine;
			this.endLine = endLine;
			this.startTokenTexts = new ArrayList<>(startTokenTexts);
		}

		/** Returns the name of the entity. */
		public String getName() {
			return name;
		}

		/** Returns the first line. */
		public int getStartLine() {
			return startLine;
		}

		/** Returns the last line. */
		public int getEndLine() {
			return endLine;
		}

		/** Returns the texts of the start tokens. */
		public List<String> getStartTokenTexts() {
			return startTokenTexts;
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof ReferencedShallowEntity)) {
				return false;
			}
			ReferencedShallowEntity other = (ReferencedShallowEntity) obj;
			return Objects.equals(name, other.name) && startLine == other.startLine && endLine == other.endLine
					&& startTokenTexts.equals(other.startTokenTexts);
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			return Objects.hash(name, startLine, endLine, startTokenTexts);
		}
	}
}
