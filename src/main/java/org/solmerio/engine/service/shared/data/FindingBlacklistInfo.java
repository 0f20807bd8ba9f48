package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Additional information on the blacklisting (toleration or false positive) of a finding. */
@ExportToJavaScript
public class FindingBlacklistInfo implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** ID of the finding. */
	@JsonProperty("findingId")
	private final String findingId;

	/** Timestamp of the blacklisting. */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** User that blacklisted the finding. */
	@JsonProperty("user")
	private final String user;

	/** Rationale for the blacklisting. */
	@JsonProperty("rationale")
	private final String rationale;

	/** Whether the blacklisting is because of a false positive or a toleration. */
	@JsonProperty("type")
	private final EFindingBlacklistType type;

	/** Copy constructor. */
	public FindingBlacklistInfo(FindingBlacklistInfo other) {
		this(other.findingId, other.timestamp, other.user, other.rationale, other.type);
	}

	/** Constructor. */
	@JsonCreator
	public FindingBlacklistInfo(@JsonProperty("findingId") String findingId, @JsonProperty("timestamp") long timestamp,
			@JsonProperty("user") String user, @JsonProperty("rationale") String rationale,
			@JsonProperty("type") EFindingBlacklistType type) {
		this.findingId = findingId;
		this.timestamp = timestamp;
		this.user = user;
		this.rationale = rationale;
		this.type = type;
	}

	/** Returns the ID of the finding. */
	public String getFindingId() {
		return findingId;
	}

	/** Returns the timestamp of the blacklisting. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the user that blacklisted the finding. */
	public String getUser() {
		return user;
	}

	/** Returns the rationale for the blacklisting. */
	public String getRationale() {
		return rationale;
	}

	/** Returns whether the blacklisting is because of a false positive or a toleration. */
	public EFindingBlacklistType getType() {
		return type;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FindingBlacklistInfo)) {
			return false;
		}
		FindingBlacklistInfo other = (FindingBlacklistInfo) obj;
		return Objects.equals(findingId, other.findingId) && Objects.equals(rationale, other.rationale)
				&& timestamp == other.timestamp && Objects.equals(user, other.user) && type == other.type;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(findingId, rationale, timestamp, user, type);
	}
}
