package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * An issue as stored in Melnevo.
 */
@ExportToJavaScript
public class MelnevoIssue implements Serializable, Comparable<MelnevoIssue> {

	/** Generated serial ID */
	private static final long serialVersionUID = 1;

	/** The unique ID of the issue. Never empty. */
	private final String id;

	/** This issue's "title" or subject. Never null, but may be empty. */
	private String subject;

	/**
	 * Most connectors have a user associated to each issue to which the issue is
	 * currently assigned.
	 */
	private String assignee;

	/** The author who created this issue. */
	private String author;

	/**
	 * The workflow status of this issue (e.g. 'TODO', or 'Done'). On some
	 * connectors this serves as equivalent to the initial open/closed 'status' but
	 * has meaning beyond that. We support such workflow status in Melnevo.
	 */
	private String status;

	/**
	 * Whether the issue is closed, i.e. not a subject of further work. Each issue
	 * tracker has its own notion of closedness, e.g. GitHub returns a string
	 * "closed" or "open", Bugzilla returns "RESOLVED" as equivalent.
	 */
	private boolean closed;

	/**
	 * Detailed description of this issue in HTML format. May be empty.
	 */
	private String description;

	/**
	 * The creation date of this bug report as millisecond timestamp.
	 */
	private final long created;

	/**
	 * The time of the most recent update to this bug report as millisecond
	 * timestamp.
	 */
	private long updated;

	/** link to this issue on the responsible issue tracker server */
	private final String url;

	/**
	 * Names and values of any other additional fields. E.g. for Redmine a user may
	 * configure arbitrary fields specific to this installation. Each issue has
	 * values for these values potentially being empty. These lists are kept in
	 * order and parallel, i.e. one side must always be addressable by index from
	 * the other.
	 * 
	 * Make sure to crawl additional fields on the target system that contain
	 * important information. Otherwise this info will not be available in Melnevo
	 * and lost for further analysis as well. This is especially important for
	 * information that is relevant to track state, however default behaviour is to
	 * use this only for environment specific data.
	 */
	private final ArrayList<String> additionalFieldNames;
	/**
	 * Parallel to additionalFieldNames: the value at index i belongs to the name at index i. Both
	 * lists must always have the same length.
	 */
	private final ArrayList<String> additionalFieldValues;

	/** ID of the parent issue. */
	private final String parentId;

	/**
	 * "Copy constructor".
	 */
	public MelnevoIssue(MelnevoIssue issue) {
		// Unlike the other constructor, fields are copied as they are, without null normalization
		// or the ID check.
		this.id = issue.id;
		this.subject = issue.subject;
		this.assignee = issue.assignee;
		this.author = issue.author;
		this.description = issue.description;
		this.created = issue.created;
		this.updated = issue.updated;
		this.status = issue.status;
		this.closed = issue.closed;
		this.url = issue.url;

		// make defensive copies of the additional fields
		this.additionalFieldNames = new ArrayList<>(issue.additionalFieldNames);
		// New lists keep setCustomField on the copy from changing the original issue.
		this.additionalFieldValues = new ArrayList<>(issue.additionalFieldValues);

		this.parentId = issue.parentId;
	}

	/** Convenience constructor to create an issue with given ID. */
	public MelnevoIssue(String id, String subject, String assignee, String author, String description, long created,
			long updated, String status, boolean closed, String url, List<String> additionalFieldNames,
			List<String> additionalFieldValues, String parentId) {
		// A non-empty ID is required; compareTo dereferences it.
		CCSMAssert.isFalse(StringUtils.isEmpty(id), "An issue's ID must not be null or the empty string");

		this.id = id;
		// Null strings become empty here, so getters start out non-null. The setters store values
		// unchanged, so null can come back later.
		this.subject = StringUtils.emptyIfNull(subject);
		this.assignee = StringUtils.emptyIfNull(assignee);
		this.author = StringUtils.emptyIfNull(author);
		this.description = StringUtils.emptyIfNull(description);
		this.created = created;
		this.updated = updated;
		this.status = StringUtils.emptyIfNull(status);
		this.closed = closed;
		this.url = StringUtils.emptyIfNull(url);

		// Both lists must be non-null and of equal length to keep the parallel-index rule.
		CCSMAssert.isTrue(additionalFieldNames.size() == additionalFieldValues.size(),
				"Lists for names and values of additional fields must have same length");
		// create defensive copies of the additional information
		this.additionalFieldNames = new ArrayList<>(additionalFieldNames);
		this.additionalFieldValues = new ArrayList<>(additionalFieldValues);

		// An issue without a parent gets an empty parentId, not null.
		this.parentId = StringUtils.emptyIfNull(parentId);
	}

	/** The unique ID of the issue. Never empty. */
	public String getId() {
		return id;
	}

	/**
	 * This issue's "title" or subject. Never null, but may be empty.
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * Most connectors have a user associated to each issue to which the issue is
	 * currently assigned.
	 */
	public String getAssignee() {
		return assignee;
	}

	/** The author who created this issue. */
	public String getAuthor() {
		return author;
	}

	/**
	 * Detailed description of this issue in HTML format. May be empty.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * The creation date of this bug report as millisecond timestamp.
	 */
	public long getCreated() {
		return created;
	}

	/**
	 * The time of the most recent update to this bug report as millisecond
	 * timestamp.
	 */
	public long getUpdated() {
		return updated;
	}

	/**
	 * The workflow status of this issue (e.g. 'TODO', or 'Done'). On some
	 * connectors this serves as equivalent to the initial open/closed 'status' but
	 * has meaning beyond that. We support such workflow status in Melnevo.
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Whether the issue is closed, i.e. not a subject of further work. Each issue
	 * tracker has its own notion of closedness, e.g. GitHub returns a string
	 * "closed" or "open", Bugzilla returns "RESOLVED" as equivalent.
	 */
	public boolean isClosed() {
		return closed;
	}

	/** link to this issue on the responsible issue tracker server */
	public String getUrl() {
		return url;
	}

	/** Getter for additional fields. */
	public UnmodifiableList<String> getAdditionalFieldNames() {
		return CollectionUtils.asUnmodifiable(additionalFieldNames);
	}

	/** Getter for additional fields. */
	public UnmodifiableList<String> getAdditionalFieldValues() {
		return CollectionUtils.asUnmodifiable(additionalFieldValues);
	}

	/**
	 * Returns the value of additional field with given name or null.
	 */
	public String getAdditionalFieldValue(String fieldName) {
		// Linear scan where the first matching name wins. A null fieldName throws when
		// contentEquals is called.
		for (int i = 0; i < additionalFieldNames.size(); i++) {
			if (fieldName.contentEquals(additionalFieldNames.get(i))) {
				return additionalFieldValues.get(i);
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "Issue [id=" + id + ", subject=" + subject + ", assignee=" + assignee + ", author=" + author
				+ ", description=" + description + ", created=" + created + ", updated=" + updated + ", url=" + url
				+ ", additionalFieldNames=" + additionalFieldNames + ", additionalFieldValues=" + additionalFieldValues
				+ ", status=" + status + ", closed=" + closed + ", parentId=" + parentId + "]";
	}

	@Override
	public final int hashCode() {
		// The hash includes mutable fields. Do not modify an issue while it is a key in a
		// hash-based collection. The final modifier keeps subclasses from changing equals and
		// hashCode.
		return Objects.hash(id, subject, assignee, author, description, created, updated, url, additionalFieldNames,
				additionalFieldValues, status, closed, parentId);
	}

	@Override
	public final boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (!(other instanceof MelnevoIssue)) {
			return false;
		}

		MelnevoIssue that = (MelnevoIssue) other;
		return Objects.equals(id, that.id) && Objects.equals(subject, that.subject)
				&& Objects.equals(assignee, that.assignee) && Objects.equals(author, that.author)
				&& Objects.equals(description, that.description) && created == that.created && updated == that.updated
				&& Objects.equals(url, that.url) && Objects.equals(additionalFieldNames, that.additionalFieldNames)
				&& Objects.equals(additionalFieldValues, that.additionalFieldValues)
				&& Objects.equals(status, that.status) && closed == that.closed
				&& Objects.equals(parentId, that.parentId);
	}

	@Override
	public int compareTo(MelnevoIssue other) {
		// Orders by ID alone, in string order. Two issues with the same ID but different subjects
		// compare as 0 yet are not equal, and "10" sorts before "9".
		return id.compareTo(other.id);
	}

	/* Setters */

	/** Setter for subject. */
	public void setSubject(String subject) {
		// Like the other setters, this stores the value as given, including null.
		this.subject = subject;
	}

	/** Setter for assignee. */
	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	/** Setter for author. */
	public void setAuthor(String author) {
		this.author = author;
	}

	/** Setter for description. */
	public void setDescription(String description) {
		this.description = description;
	}

	/** Setter for updated. */
	public void setUpdated(long updated) {
		this.updated = updated;
	}

	/** Setter for status. */
	public void setStatus(String status) {
		this.status = status;
	}

	/** Setter for closed. */
	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	/** Setter for custom fields. */
	public void setCustomField(String name, String value) {
		for (int i = 0; i < additionalFieldNames.size(); i++) {
			// An existing name gets its value replaced in place. If the name is not found, it
			// falls through to appending.
			if (additionalFieldNames.get(i).equals(name)) {
				additionalFieldValues.set(i, value);
				return;
			}
		}

		// Names and values are appended together so both lists keep the same length.
		additionalFieldNames.add(name);
		additionalFieldValues.add(value);
	}

	/** Returns the uniform path under which the issue appears, made of the issue type prefix and its ID. */
	public UniformPath getUniformPath() {
		return UniformPath.of(UniformPath.EType.ISSUES, List.of(id));
	}

	/** Getter for parentId. */
	public String getParentId() {
		return parentId;
	}

	/** Identifies an issue by the connector that imported it and its ID in the external tool. */
	public static class MelnevoIssueId implements Serializable {

		/** Generated serial ID */
		private static final long serialVersionUID = 1;

		/** The ID of the connector that imported the issue. */
		private final String connectorId;

		/** The ID of the issue in the external tool. */
		private final String externalId;

		/** Constructor. */
		public MelnevoIssueId(String connectorId, String externalId) {
			this.connectorId = connectorId;
			this.externalId = externalId;
		}

		/** Returns the ID of the connector that imported the issue. */
		public String getConnectorId() {
			return connectorId;
		}

		/** Returns the ID of the issue in the external tool. */
		public String getExternalId() {
			return externalId;
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object other) {
			if (!(other instanceof MelnevoIssueId)) {
				return false;
			}
			MelnevoIssueId otherId = (MelnevoIssueId) other;
			return Objects.equals(connectorId, otherId.connectorId) && Objects.equals(externalId, otherId.externalId);
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			return Objects.hash(connectorId, externalId);
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return connectorId + ":" + externalId;
		}
	}
}
