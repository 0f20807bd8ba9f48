package org.solmerio.engine.index.shared;

import java.util.Objects;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Shared bean for storing short repository log entries
 */
@ExportToJavaScript
public class RepositoryLogEntry extends CommitAssociatedObjectBase {

	/**
	 * Version of this class. Update this when the members below change and make
	 * sure to add proper deserialization of the old format!
	 */
	private static final long serialVersionUID = 1;

	/** The revision number as string */
	private final String revision;

	/** Commit message */
	private String message;

	/** Author of this entry */
	private String author;

	/** Number of additions */
	private final int numAddedFiles;

	/** Number of changes */
	private final int numChangedFiles;

	/** Number of deletions */
	private final int numDeletedFiles;

	/** Repository identifier of this entry, can be null */
	private final String repositoryIdentifier;

	/**
	 * Creates a RepositoryLogEntry.
	 */
	public RepositoryLogEntry(String revision, CommitDescriptor commit, String message, String author,
			int numAddedFiles, int numChangedFiles, int numDeletedFiles, String repositoryIdentifier) {
		// The base class holds the commit. getCommit() feeds toString, hashCode and equals below.
		super(commit);
		this.revision = revision;
		this.message = message;
		this.author = author;
		this.numAddedFiles = numAddedFiles;
		this.numChangedFiles = numChangedFiles;
		this.numDeletedFiles = numDeletedFiles;
		this.repositoryIdentifier = repositoryIdentifier;
	}

	/** Returns the revision of this entry */
	public String getRevision() {
		return revision;
	}

	/** Returns the message of this entry */
	public String getMessage() {
		return message;
	}

	/** Sets the commit message for this entry */
	public void setMessage(String message) {
		this.message = message;
	}

	/** Returns the author of this entry */
	public String getAuthor() {
		return author;
	}

	/** Sets the author for this entry */
	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * Returns the number of added files for this entry.
	 */
	public int getNumAddedFiles() {
		return numAddedFiles;
	}

	/**
	 * Returns the number of changed files for this entry.
	 */
	public int getNumChangedFiles() {
		return numChangedFiles;
	}

	/**
	 * Returns the number of deleted files for this entry.
	 */
	public int getNumDeletedFiles() {
		return numDeletedFiles;
	}

	/**
	 * Returns the repository identifier of this entry. Can be null.
	 */
	public String getRepositoryIdentifier() {
		return repositoryIdentifier;
	}

	/**
	 * The repository identifier is left out here but is part of equals, so two unequal entries can
	 * print the same text.
	 */
	@Override
	public String toString() {
		return revision + " " + getCommit() + " " + author + " " + message + " " + numAddedFiles + " add "
				+ numChangedFiles + " change " + numDeletedFiles + " delete";
	}

	@Override
	public int hashCode() {
		// The hash covers the same fields as equals, including the mutable message and author. Do
		// not call the setters while an entry is a key in a hash-based collection.
		return Objects.hash(author, getCommit(), message, revision, numAddedFiles, numChangedFiles, numDeletedFiles,
				repositoryIdentifier);
	}

	@Override
	public boolean equals(Object obj) {
		// A null argument fails the instanceof test and yields false. Subclass instances with the
		// same field values compare equal.
		if (obj instanceof RepositoryLogEntry) {
			RepositoryLogEntry other = (RepositoryLogEntry) obj;
			// Objects.equals on the int counts autoboxes them and gives the same result as ==.
			return Objects.equals(author, other.author) && Objects.equals(getCommit(), other.getCommit())
					&& Objects.equals(message, other.message) && Objects.equals(revision, other.revision)
					&& Objects.equals(numAddedFiles, other.numAddedFiles)
					&& Objects.equals(numChangedFiles, other.numChangedFiles)
					&& Objects.equals(numDeletedFiles, other.numDeletedFiles)
					&& Objects.equals(repositoryIdentifier, other.repositoryIdentifier);
		}
		return false;
	}
}
