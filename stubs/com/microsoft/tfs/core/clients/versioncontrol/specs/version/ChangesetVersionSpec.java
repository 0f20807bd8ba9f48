/* Stand-in for the Team Foundation Server SDK for Java (com.microsoft.tfs), which no public Maven repository serves. Only the members that the code calls; it stands for a TFS that cannot be reached: every call that would reach the server fails. */
package com.microsoft.tfs.core.clients.versioncontrol.specs.version;

/** Stand-in for the specification of the version of a changeset. */
public final class ChangesetVersionSpec extends VersionSpec {

	/** The id of the changeset. */
	private final int changeset;

	/** Constructor. */
	public ChangesetVersionSpec(int changeset) {
		this.changeset = changeset;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "C" + changeset;
	}
}
