package org.solmerio.engine.service.shared.data;

import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A repository log entry together with the user its author resolves to (if
 * any), e.g. for showing full names and avatars of committers.
 */
@ExportToJavaScript
public class UserResolvedRepositoryLogEntry extends RepositoryLogEntry {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The user the author resolves to; <code>null</code> if unknown. */
	private final User authorUser;

	/** Constructor copying the given entry. */
	public UserResolvedRepositoryLogEntry(RepositoryLogEntry entry, User authorUser) {
		super(entry.getRevision(), entry.getCommit(), entry.getMessage(), entry.getAuthor(), entry.getNumAddedFiles(),
				entry.getNumChangedFiles(), entry.getNumDeletedFiles(), entry.getRepositoryIdentifier());
		this.authorUser = authorUser;
	}

	/** Returns the user the author resolves to; <code>null</code> if unknown. */
	public User getAuthorUser() {
		return authorUser;
	}
}
