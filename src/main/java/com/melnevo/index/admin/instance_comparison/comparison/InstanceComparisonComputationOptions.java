package com.melnevo.index.admin.instance_comparison.comparison;

import com.melnevo.index.admin.instance_import.InstanceCredentials;

import java.io.Serializable;

/**
 * The options of a comparison of this instance with a remote instance: the snapshots to compare, the credentials of
 * the remote instance and the user who requested the comparison.
 */
public class InstanceComparisonComputationOptions implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The credentials of the remote instance. */
	private final InstanceCredentials remoteInstanceCredentials;

	/** The id of the snapshot of this instance. */
	private final String localSnapshotId;

	/** The id of the snapshot of the remote instance. */
	private final String remoteSnapshotId;

	/** The name of the user who requested the comparison. */
	private final String username;

	/** Constructor. */
	public InstanceComparisonComputationOptions(InstanceCredentials remoteInstanceCredentials, String localSnapshotId,
			String remoteSnapshotId, String username) {
		this.remoteInstanceCredentials = remoteInstanceCredentials;
		this.localSnapshotId = localSnapshotId;
		this.remoteSnapshotId = remoteSnapshotId;
		this.username = username;
	}

	/** Returns the credentials of the remote instance. */
	public InstanceCredentials getRemoteInstanceCredentials() {
		return remoteInstanceCredentials;
	}

	/** Returns the id of the snapshot of this instance. */
	public String getLocalSnapshotId() {
		return localSnapshotId;
	}

	/** Returns the id of the snapshot of the remote instance. */
	public String getRemoteSnapshotId() {
		return remoteSnapshotId;
	}

	/** Returns the name of the user who requested the comparison. */
	public String getUsername() {
		return username;
	}
}
