package com.melnevo.service.testgap.method_history;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMethodChangeType;
import org.solmerio.engine.index.shared.MethodHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Subclass of {@link MethodHistoryEntry} for the method-history service. */
@ExportToJavaScript
public class UserResolvedMethodHistoryEntry extends MethodHistoryEntry {

	private static final long serialVersionUID = 1L;

	/**
	 * The author of the commit which changed the method of this history entry,
	 * resolved and sanitized via the user alias lookup.
	 */
	private final User resolvedAuthor;

	/** Constructor */
	public UserResolvedMethodHistoryEntry(CommitDescriptor commit, String uniformPath, OffsetBasedRegion region,
			int startLine, String methodName, RepositoryLogEntry repositoryLog, EMethodChangeType methodChangeType,
			String originPath, String originMethodName, String testPartition, UserAliasLookup userAliasLookup) {

		super(commit, uniformPath, region, startLine, methodName, repositoryLog, methodChangeType, originPath,
				originMethodName, testPartition);
		// Resolved once at construction; repositoryLog must be non-null because its author is read
		// here.
		resolvedAuthor = userAliasLookup.resolveUserAndSanitize(repositoryLog.getAuthor());
	}

}
