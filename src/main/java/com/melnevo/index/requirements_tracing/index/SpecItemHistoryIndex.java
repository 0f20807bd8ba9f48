package com.melnevo.index.requirements_tracing.index;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.issue.IIssueHistoryIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.store.IStore;

import com.melnevo.index.requirements_tracing.model.SpecItem;

/**
 * The history of the spec items of a project, keyed by spec item id. Spec item queries run on it; the queryable
 * fields are those of issues, the item's <code>type</code>, and its additional fields.
 */
@Index(name = SpecItemHistoryIndex.INDEX_NAME)
public class SpecItemHistoryIndex extends KeyedObjectIndexBase<SpecItem>
		implements IProjectIndex, IIssueHistoryIndex<SpecItem> {

	/** The name of the index. */
	public static final String INDEX_NAME = "spec-item-history";

	/** Constructor. */
	public SpecItemHistoryIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	protected KeyedObjectDescriber<SpecItem> createDescriber() {
		return new SpecItemDescriber();
	}

	/** Describes the fields of a spec item. */
	private static class SpecItemDescriber extends KeyedObjectDescriber<SpecItem> {

		/** {@inheritDoc} */
		@Override
		public String getKey(SpecItem item) {
			return item.getId();
		}

		/** {@inheritDoc} */
		@Override
		protected Map<String, Object> getRawFieldValues(SpecItem item) {
			Map<String, Object> values = new HashMap<>();
			for (int i = 0; i < item.getAdditionalFieldNames().size(); i++) {
				values.put(item.getAdditionalFieldNames().get(i), item.getAdditionalFieldValues().get(i));
			}
			values.put("id", item.getId());
			values.put("subject", item.getSubject());
			values.put("assignee", item.getAssignee());
			values.put("author", item.getAuthor());
			values.put("description", item.getDescription());
			values.put("created", item.getCreated());
			values.put("updated", item.getUpdated());
			values.put("status", item.getStatus());
			values.put("closed", item.isClosed());
			values.put("url", item.getUrl());
			values.put("parent", item.getParentId());
			values.put("type", item.getType());
			return values;
		}
	}
}
