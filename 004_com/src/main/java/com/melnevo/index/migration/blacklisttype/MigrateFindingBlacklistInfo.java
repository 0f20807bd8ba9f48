package com.melnevo.index.migration.blacklisttype;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.string.StringUtils;

/** Additional information on the blacklist for a given finding. */
public class MigrateFindingBlacklistInfo implements Serializable {

	/** Serial Version UID. */
	private static final long serialVersionUID = 1;

	/** ID of the finding. */
	private final String findingId;

	/** Timestamp on the blacklisting. */
	private final long timestamp;

	/** User that blacklisted the finding. */
	private final String user;

	/**
	 * Rationale for the blacklisting.
	 */
	private final String rationale;

	/** Indicates whether this blacklisting is because of a false positive or toleration */
	private final MigrateEFindingBlacklistType type;

	/** Copy constructor. */
	public MigrateFindingBlacklistInfo(MigrateFindingBlacklistInfo other) {
		// All fields are strings, a long or an enum, so copying the references gives an
		// independent value.
		findingId = other.findingId;
		timestamp = other.timestamp;
		user = other.user;
		rationale = other.rationale;
		type = other.type;
	}

	/** Constructor. */
	public MigrateFindingBlacklistInfo(String findingId, long timestamp, String user, String rationale,
			MigrateEFindingBlacklistType type) {
		this.findingId = findingId;
		this.timestamp = timestamp;
		this.user = user;
		this.rationale = rationale;
		this.type = type;
	}

	/** Creates a clone of this object, but with a new finding ID. */
	public MigrateFindingBlacklistInfo cloneWithNewFindingId(String newFindingId) {
		// Timestamp, user, rationale and type are carried over unchanged.
		return new MigrateFindingBlacklistInfo(newFindingId, timestamp, user, rationale, type);
	}

	/** Creates a clone of this object, but with a new blacklist type. */
	public MigrateFindingBlacklistInfo cloneWithNewType(MigrateEFindingBlacklistType newType) {
		// Keeps all other fields, including the finding ID.
		return new MigrateFindingBlacklistInfo(findingId, timestamp, user, rationale, newType);
	}

	/**
	 * Returns the given info if its type is set. Otherwise returns a clone whose
	 * type is derived from the rationale.
	 */
	public static MigrateFindingBlacklistInfo ensureBlacklistTypeSet(MigrateFindingBlacklistInfo info) {
		if (info.getType() == null) {
			// a rationale mentioning "false" and "positive" marks a false positive, anything else a toleration
			String rationale = info.getRationale();
			// Lower-casing first makes "False Positive" match too. Both words may appear anywhere
			// and in any order, e.g. "positive, not false". An empty rationale yields TOLERATION.
			if (!StringUtils.isEmpty(rationale) && StringUtils.containsAll(rationale.toLowerCase(),
					"false", "positive")) {
				return info.cloneWithNewType(MigrateEFindingBlacklistType.FALSE_POSITIVE);
			}
			return info.cloneWithNewType(MigrateEFindingBlacklistType.TOLERATION);
		}
		// Returns the same instance, not a copy, when the type is already set.
		return info;
	}

	/** See {@link #findingId}. */
	public String getFindingId() {
		return findingId;
	}

	/** See {@link #timestamp}. */
	public long getTimestamp() {
		return timestamp;
	}

	/** See {@link #user}. */
	public String getUser() {
		return user;
	}

	/** See {@link #rationale}. */
	public String getRationale() {
		return rationale;
	}

	/** See {@link #type}. */
	public MigrateEFindingBlacklistType getType() {
		return type;
	}

	/** {@inheritDoc} */
	@Override
	public final boolean equals(Object obj) {
		if (obj instanceof MigrateFindingBlacklistInfo) {

			MigrateFindingBlacklistInfo other = ((MigrateFindingBlacklistInfo) obj);
			// Equality covers all five fields, and hashCode uses the same five. Both are final, so
			// subclasses cannot break this agreement.
			return Objects.equals(findingId, other.findingId)
					&& Objects.equals(rationale, other.rationale)
					&& timestamp == other.timestamp
					&& Objects.equals(user, other.user)
					&& Objects.equals(type, other.type);

		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public final int hashCode() {
		return Objects.hash(findingId, rationale, timestamp, user, type);
	}
}
