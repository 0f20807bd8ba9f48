/*
 * Groups the blacklist events recorded at one commit. The storage migration deserializes a stored
 * commit of this type, updates the info of each event, and serializes the commit back.
 */
package com.melnevo.index.migration.blacklisttype;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/** Commit describing all blacklist updates that happened at this commit. */
public class MigrateFindingBlacklistCommit extends CommitAssociatedObjectBase {

	/** Serial Version UID. */
	private static final long serialVersionUID = 1;

	/** The blacklist events. */
	private final Set<MigrateFindingBlacklistEvent> blacklistEvents;

	/** Constructor. */
	public MigrateFindingBlacklistCommit(CommitDescriptor commit, Collection<MigrateFindingBlacklistEvent> blacklistEvents) {
		super(commit);
		// Copying into a new set keeps later changes to the caller's collection out of this
		// commit; the same event passed twice is kept once.
		this.blacklistEvents = new HashSet<>(blacklistEvents);
	}

	/** See {@link #blacklistEvents}. */
	public UnmodifiableSet<MigrateFindingBlacklistEvent> getBlacklistEvents() {
		// The set can't be changed, but its events can, which lets the migration set each event's
		// info in place.
		return CollectionUtils.asUnmodifiable(blacklistEvents);
	}

}
