/*
 * Collects every descendant of an issue by querying the project's issue history index for direct
 * children, then recursing into each child, so the whole subtree comes back as one flat list of
 * IDs.
 */
package com.melnevo.index.utils;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.InternalServerErrorException;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.issue.QueryableEntityUtils;
import org.solmerio.engine.service.shared.data.User;

public class IssueUtils {

	/** Returns the IDs of all child issues (recursively) of the given parent issue. */
	public static List<String> determineChildIssues(String hierarchicalIdentifier,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		List<String> childrenIssueIds;
		try {
			IssueHistoryIndex issueHistoryIndex = projectStorageSystem.openProjectIndex(IssueHistoryIndex.class, null);
			User user = new User("", "", "", "", "");
			// The query matches issues whose parent field equals the given identifier, which is
			// inserted between single quotes.
			childrenIssueIds = QueryableEntityUtils.runIssueQueryNow(issueHistoryIndex,
					"parent='" + hierarchicalIdentifier + "'", projectStorageSystem, globalStorageSystem, user);
		} catch (QueryParsingException | QueryCompilationException e) {
			// Query parse or compile failures surface as an HTTP 500, while a StorageException
			// passes to the caller unchanged.
			throw new InternalServerErrorException("Failed fetching issue hierarchy.", e);
		}

		List<String> children = new ArrayList<>();
		// The order is depth-first: each child comes before its own descendants, so if A has
		// children B and C, and B has child D, the result is [B, D, C].
		for (String childIssueId : childrenIssueIds) {
			children.add(childIssueId);
			children.addAll(determineChildIssues(childIssueId, projectStorageSystem, globalStorageSystem));
		}
		return children;
	}
}
