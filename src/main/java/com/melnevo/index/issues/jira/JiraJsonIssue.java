package com.melnevo.index.issues.jira;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.MelnevoIssue;

/**
 * An issue as returned by Jira's REST search (version 2), read from JSON by field name: the key, the standard fields
 * (see {@link JiraIssueParser#FIELDS}) and, if requested, the change log. Custom fields are read separately by the
 * {@link JiraIssueParser}.
 */
public class JiraJsonIssue {

	/** Name of the additional field holding the priority. */
	private static final String PRIORITY_FIELD = "Priority";

	/** Name of the additional field holding the issue type. */
	private static final String TYPE_FIELD = "Type";

	/** Name of the additional field holding the resolution. */
	private static final String RESOLUTION_FIELD = "Resolution";

	/** Name of the additional field holding the components. */
	private static final String COMPONENTS_FIELD = "Components";

	/** Name of the additional field holding the fix versions. */
	private static final String FIX_VERSIONS_FIELD = "Fix Versions";

	/** Name of the additional field holding the labels. */
	private static final String LABELS_FIELD = "Labels";

	/** Name of the additional field holding the links to other issues. */
	private static final String LINKS_FIELD = "Links";

	/** Separator of several values of one field. */
	private static final String SEPARATOR = ", ";

	/** The key of the issue, e.g. "PRJ-12". */
	public String key;

	/** The standard fields of the issue. */
	public Fields fields;

	/** The change log of the issue, or null if it was not requested. */
	public ChangeLog changelog;

	/**
	 * Converts this issue into a {@link MelnevoIssue} with the given URL. The standard fields beyond subject, people,
	 * description, dates and status become additional fields, followed by the given custom field names and values
	 * (parallel lists). The issue is closed exactly when it has a resolution.
	 */
	public MelnevoIssue toIssue(String url, ArrayList<String> customFieldNames, ArrayList<String> customFieldValues) {
		Fields issueFields = fields;
		if (issueFields == null) {
			issueFields = new Fields();
		}
		List<String> names = new ArrayList<>(Arrays.asList(PRIORITY_FIELD, TYPE_FIELD, RESOLUTION_FIELD,
				COMPONENTS_FIELD, FIX_VERSIONS_FIELD, LABELS_FIELD, LINKS_FIELD));
		List<String> values = new ArrayList<>(Arrays.asList(NamedValue.nameOf(issueFields.priority),
				NamedValue.nameOf(issueFields.issuetype), NamedValue.nameOf(issueFields.resolution),
				NamedValue.joinNames(issueFields.components), NamedValue.joinNames(issueFields.fixVersions),
				joinLabels(issueFields.labels), IssueLink.joinLinks(issueFields.issuelinks)));
		names.addAll(customFieldNames);
		values.addAll(customFieldValues);

		return new MelnevoIssue(key, issueFields.summary, User.nameOf(issueFields.assignee),
				User.nameOf(issueFields.reporter), issueFields.description, timeOf(issueFields.created),
				timeOf(issueFields.updated), NamedValue.nameOf(issueFields.status), issueFields.resolution != null,
				url, names, values, null);
	}

	/** Returns the labels separated by comma and space, or an empty string if there are none. */
	private static String joinLabels(String[] labels) {
		if (labels == null) {
			return "";
		}
		return Arrays.stream(labels).filter(Objects::nonNull).collect(Collectors.joining(SEPARATOR));
	}

	/** Returns the milliseconds of the date, or 0 for null. */
	private static long timeOf(Date date) {
		if (date == null) {
			return 0;
		}
		return date.getTime();
	}

	/** The standard fields of an issue. */
	public static class Fields {

		/** The summary (title). */
		public String summary;

		/** The user the issue is assigned to, or null. */
		public User assignee;

		/** The user who reported the issue, or null. */
		public User reporter;

		/** The description, or null. */
		public String description;

		/** The creation time. */
		public Date created;

		/** The time of the last update. */
		public Date updated;

		/** The workflow status. */
		public NamedValue status;

		/** The resolution, or null while the issue is unresolved. */
		public NamedValue resolution;

		/** The priority, or null. */
		public NamedValue priority;

		/** The issue type. */
		public NamedValue issuetype;

		/** The links to other issues, or null. */
		public IssueLink[] issuelinks;

		/** The components, or null. */
		public NamedValue[] components;

		/** The fix versions, or null. */
		public NamedValue[] fixVersions;

		/** The labels, or null. */
		public String[] labels;
	}

	/** A value that Jira returns as object with a name (status, priority, component, ...). */
	public static class NamedValue {

		/** The name of the value. */
		public String name;

		/** Returns the name of the value, or an empty string for null. */
		private static String nameOf(NamedValue value) {
			if (value == null || value.name == null) {
				return "";
			}
			return value.name;
		}

		/** Returns the names of the values separated by comma and space. */
		private static String joinNames(NamedValue[] values) {
			if (values == null) {
				return "";
			}
			return Arrays.stream(values).map(NamedValue::nameOf).filter(name -> !name.isEmpty())
					.collect(Collectors.joining(SEPARATOR));
		}
	}

	/** A Jira user. */
	public static class User {

		/** The login name (not set for Jira Cloud). */
		public String name;

		/** The display name, which the change log also uses. */
		public String displayName;

		/** Returns the display name of the user, else the login name, or an empty string for null. */
		private static String nameOf(User user) {
			if (user == null) {
				return "";
			}
			if (user.displayName != null) {
				return user.displayName;
			}
			if (user.name != null) {
				return user.name;
			}
			return "";
		}
	}

	/** A link of the issue to another issue. */
	public static class IssueLink {

		/** The type of the link. */
		public LinkType type;

		/** The linking issue if this issue is the target of the link. */
		public LinkedIssue inwardIssue;

		/** The linked issue if this issue is the source of the link. */
		public LinkedIssue outwardIssue;

		/** Returns the link as "&lt;relation&gt; &lt;key&gt;", e.g. "blocks PRJ-3", or null if it is incomplete. */
		private String describe() {
			if (outwardIssue != null && outwardIssue.key != null) {
				return relation(type == null ? null : type.outward) + outwardIssue.key;
			}
			if (inwardIssue != null && inwardIssue.key != null) {
				return relation(type == null ? null : type.inward) + inwardIssue.key;
			}
			return null;
		}

		/** Returns the relation followed by a space, or an empty string if there is none. */
		private static String relation(String relation) {
			if (relation == null || relation.isEmpty()) {
				return "";
			}
			return relation + " ";
		}

		/** Returns the descriptions of the links separated by comma and space. */
		private static String joinLinks(IssueLink[] links) {
			if (links == null) {
				return "";
			}
			return Arrays.stream(links).filter(Objects::nonNull).map(IssueLink::describe).filter(Objects::nonNull)
					.collect(Collectors.joining(SEPARATOR));
		}
	}

	/** The type of an issue link with the names of both directions. */
	public static class LinkType {

		/** The relation seen from the target, e.g. "is blocked by". */
		public String inward;

		/** The relation seen from the source, e.g. "blocks". */
		public String outward;
	}

	/** An issue that a link points to. */
	public static class LinkedIssue {

		/** The key of the issue. */
		public String key;
	}

	/** The change log of an issue. */
	public static class ChangeLog {

		/** The entries of the change log, or null. */
		public HistoryEntry[] histories;
	}

	/** An entry of the change log: the changes made at one time. */
	public static class HistoryEntry {

		/** The time of the changes. */
		public Date created;

		/** The changed fields. */
		public List<HistoryChangeItem> items = new ArrayList<>();

		/** Adds the changes of the given entry (made at the same time) to this entry. */
		public void mergeIn(HistoryEntry other) {
			if (other.items != null) {
				if (items == null) {
					items = new ArrayList<>();
				}
				items.addAll(other.items);
			}
		}
	}

	/** The change of one field. */
	public static class HistoryChangeItem {

		/** The changed field: its name, or the id for some custom fields. */
		public String field;

		/** The kind of field: "jira" for standard fields, "custom" for custom fields. */
		public String fieldtype;

		/** The readable value before the change, or null if the field was empty. */
		public String fromString;
	}
}
