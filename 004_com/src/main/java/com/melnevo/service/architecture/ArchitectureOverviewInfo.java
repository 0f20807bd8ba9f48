package com.melnevo.service.architecture;

import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Overview information about an architecture. */
@ExportToJavaScript
public class ArchitectureOverviewInfo {

	/** The type of the change. */
	public enum EArchitecturePendingChangeType {
		/** When the architecture did not exist before */
		ADD,
		/** When the architecture existed before, but differs from the current one */
		MODIFY,
		/** When the architecture does no longer exist */
		DELETE,
		/** When the architecture has not been changed at all */
		NONE;
	}

	private final String uniformPath;

	private final EArchitecturePendingChangeType changeType;
	private final boolean isRepositoryArchitecture;

	private final int orphans;
	private final int violations;
	private final String findingCreation;

	/**
	 * @param uniformPath
	 *            the change uniform path
	 * @param changeType
	 *            the change type
	 * @param isRepositoryArchitecture
	 *            true if the changed architecture is from repository, false otherwise
	 * @param violations
	 *            the number of violations
	 * @param orphans
	 *            the number of orphans
	 * @param findingCreation
	 *            the finding creation setting
	 */
	public ArchitectureOverviewInfo(String uniformPath, EArchitecturePendingChangeType changeType,
			boolean isRepositoryArchitecture, int violations, int orphans, EFindingCreationType findingCreation) {
		this.uniformPath = uniformPath;
		this.changeType = changeType;
		this.isRepositoryArchitecture = isRepositoryArchitecture;
		this.violations = violations;
		this.orphans = orphans;
		// Stored as the readable name rather than the enum; a null findingCreation throws here.
		this.findingCreation = findingCreation.getReadableName();
	}

	/**
	 * @return the uniform path
	 */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * @return the type of the change
	 */
	public EArchitecturePendingChangeType getChangeType() {
		return changeType;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Yields e.g. "arch/x.architecture: MODIFY".
		return uniformPath + ": " + changeType.name();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (other instanceof ArchitectureOverviewInfo) {
			ArchitectureOverviewInfo otherChangeInfo = (ArchitectureOverviewInfo) other;
			// Equality uses only the path and change type. Counts, repository flag and finding
			// creation are ignored, so entries differing only in counts are equal. A null
			// uniformPath throws here.
			return uniformPath.equals(otherChangeInfo.uniformPath) && changeType.equals(otherChangeInfo.changeType);
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Built from the same two fields as equals, keeping equal objects' hashes equal.
		return uniformPath.hashCode() + changeType.hashCode();
	}
}
