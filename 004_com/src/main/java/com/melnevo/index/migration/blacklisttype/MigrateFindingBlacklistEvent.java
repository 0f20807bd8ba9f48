package com.melnevo.index.migration.blacklisttype;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Describes one blacklist update. */
public class MigrateFindingBlacklistEvent implements Serializable {

	/** Serial Version UID. */
	private static final long serialVersionUID = 1;

	/** The finding ID. */
	private final String findingId;

	/** The user. */
	private final String user;

	/** The type. */
	private final MigrateEFindingBlacklistUpdateType type;

	/** The uniform path. */
	private final String uniformPath;

	/** Information on the blacklist. Required for adding events, null for removed events. */
	private MigrateFindingBlacklistInfo blacklistInfo;

	/** Private constructor. */
	private MigrateFindingBlacklistEvent(String findingId, MigrateEFindingBlacklistUpdateType type, String user,
			String uniformPath, MigrateFindingBlacklistInfo blacklistInfo) {
		this.findingId = findingId;
		this.type = type;
		this.user = user;
		this.uniformPath = uniformPath;
		// blacklistInfo is the only non-final field, so the migration can replace it in place.
		this.blacklistInfo = blacklistInfo;
	}

	/** Creates a blacklist event for a removed finding. */
	public static MigrateFindingBlacklistEvent createRemovedEvent(String findingId, String user, String uniformPath) {
		// Remove events carry no info, so getBlacklistInfo returns an empty Optional for them.
		return new MigrateFindingBlacklistEvent(findingId, MigrateEFindingBlacklistUpdateType.REMOVE, user, uniformPath, null);
	}

	/** Creates a blacklist event for an added finding. */
	public static MigrateFindingBlacklistEvent createAddedEvent(String findingId, MigrateFindingBlacklistInfo blacklistInfo,
			String user,
			String uniformPath) {
		// Add events must have info; the assertion rejects null here. setBlacklistInfo does not
		// check this.
		CCSMAssert.isNotNull(blacklistInfo);
		return new MigrateFindingBlacklistEvent(findingId, MigrateEFindingBlacklistUpdateType.ADD, user, uniformPath,
				blacklistInfo);
	}

	/** Creates a blacklist event based on a JSON serialization. */
	public static MigrateFindingBlacklistEvent fromString(String serialization) throws SolmeRioException {
		return JsonUtils.deserializeFromJsonWithNullCheck(serialization, MigrateFindingBlacklistEvent.class);
	}

	/** Serializes to JSON. */
	public String serialize() {
		return JsonUtils.serializeToJSON(this);
	}

	/** Returns {@link #findingId}. */
	public String getFindingId() {
		return findingId;
	}

	/** Returns {@link #type}. */
	public MigrateEFindingBlacklistUpdateType getType() {
		return type;
	}

	/** Returns {@link #user}. */
	public String getUser() {
		return user;
	}

	/** Returns {@link #blacklistInfo} if present (only for adding events). */
	public Optional<MigrateFindingBlacklistInfo> getBlacklistInfo() {
		return Optional.ofNullable(blacklistInfo);
	}

	/** Sets the blacklist info */
	public void setBlacklistInfo(MigrateFindingBlacklistInfo blacklistInfo) {
		this.blacklistInfo = blacklistInfo;
	}

	/** Returns {@link #uniformPath}. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		switch (getType()) {
			case ADD:
				// Dereferences blacklistInfo, so an add event whose info was later set to null
				// throws here.
				return "Finding " + getFindingId() + " added to blacklist: " + blacklistInfo.getRationale();
			case REMOVE:
				return "Finding " + getFindingId() + " removed from blacklist";
			// Reachable only if a constant is added to the update type without a matching case.
			default:
				// can't happen, but for completeness
				return "Unknown type " + getType() + " for finding " + getFindingId();
		}
	}
}
