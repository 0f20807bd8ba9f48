package org.solmerio.engine.index.issue;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The history of the {@link MelnevoIssue}s of a project, keyed by issue id. Issue queries run on it (see
 * {@link org.solmerio.engine.persistence.index.keyed.query.QueryEngine}); the queryable fields are <code>id,
 * subject, assignee, author, description, created, updated, status, closed, url, parent</code> and the additional
 * fields of the issues.
 */
@Index(name = IssueHistoryIndex.INDEX_NAME)
public class IssueHistoryIndex extends KeyedObjectIndexBase<MelnevoIssue>
		implements IProjectIndex, IIssueHistoryIndex<MelnevoIssue> {

	/** The name of the index. */
	public static final String INDEX_NAME = "issue-history";

	/** Constructor. */
	public IssueHistoryIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	protected KeyedObjectDescriber<MelnevoIssue> createDescriber() {
		return new IssueDescriber();
	}

	/** Describes the fields of an issue. */
	private static class IssueDescriber extends KeyedObjectDescriber<MelnevoIssue> {

		/** {@inheritDoc} */
		@Override
		public String getKey(MelnevoIssue issue) {
			return issue.getId();
		}

		/** {@inheritDoc} */
		@Override
		protected Map<String, Object> getRawFieldValues(MelnevoIssue issue) {
			Map<String, Object> values = new HashMap<>();
			for (int i = 0; i < issue.getAdditionalFieldNames().size(); i++) {
				values.put(issue.getAdditionalFieldNames().get(i), issue.getAdditionalFieldValues().get(i));
			}
			values.put("id", issue.getId());
			values.put("subject", issue.getSubject());
			values.put("assignee", issue.getAssignee());
			values.put("author", issue.getAuthor());
			values.put("description", issue.getDescription());
			values.put("created", issue.getCreated());
			values.put("updated", issue.getUpdated());
			values.put("status", issue.getStatus());
			values.put("closed", issue.isClosed());
			values.put("url", issue.getUrl());
			values.put("parent", issue.getParentId());
			return values;
		}
	}
}
