/*
 * Finds every issue below a given issue in the parent hierarchy by asking the issue history index
 * which issues name it as their parent. The lookup goes through
 * QueryableEntityUtils.runIssueQueryNow, then the method repeats it for each child it finds.
 */
package com.melnevo.index.utils;

import jakarta.ws.rs.InternalServerErrorException;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.issue.QueryableEntityUtils;
import org.solmerio.engine.service.shared.data.User;

public class IssueUtils {

	/**
	 * Determine the direct and indirect children of the given issue.
	 */
	public static List<String> determineChildIssues(String issueId, SchemaAwareStorageSystem projectStorageSystem,
													SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		List<String> childrenIssueIds;
		try {
			IssueHistoryIndex issueHistoryIndex = projectStorageSystem
					.openProjectIndex(IssueHistoryIndex.class, null);

			// The query API needs a User for its preprocessors, so one is built with all five
			// fields empty.
			User user = new User("", "", "", "", "");
			childrenIssueIds = QueryableEntityUtils
					.runIssueQueryNow((KeyedObjectIndexBase) issueHistoryIndex, "parent='" + issueId + "'",
							projectStorageSystem, globalStorageSystem, user);
		} catch (QueryParsingException | QueryCompilationException e) {
			// Query syntax errors are turned into a server error rather than a client error,
			// because the query string is built here and not supplied by the caller.
			throw new InternalServerErrorException("Failed fetching issue hierarchy.", e);
		}

		List<String> children = new ArrayList<>();
		// The result is depth-first: each child is followed directly by all of its own
		// descendants. For example, if A has children B and C, and B has child D, the result for A
		// is [B, D, C].
		for (String childIssueId : childrenIssueIds) {
			children.add(childIssueId);
			children.addAll(determineChildIssues(childIssueId, projectStorageSystem, globalStorageSystem));
		}

		return children;
	}
}
