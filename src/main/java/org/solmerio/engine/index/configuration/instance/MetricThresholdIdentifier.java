package org.solmerio.engine.index.configuration.instance;

import java.util.Objects;

/**
 * Identifies a threshold within a threshold configuration by its group and display name.
 */
public class MetricThresholdIdentifier {

	/** The name of the group holding the threshold. */
	private final String groupName;

	/** The display name of the threshold. */
	private final String thresholdDisplayName;

	/** Constructor. */
	public MetricThresholdIdentifier(String groupName, String thresholdDisplayName) {
		this.groupName = groupName;
		this.thresholdDisplayName = thresholdDisplayName;
	}

	/** Returns the name of the group holding the threshold. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns the display name of the threshold. */
	public String getThresholdDisplayName() {
		return thresholdDisplayName;
	}

	/** Returns group and display name, separated by a slash. */
	@Override
	public String toString() {
		return groupName + "/" + thresholdDisplayName;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof MetricThresholdIdentifier)) {
			return false;
		}
		MetricThresholdIdentifier identifier = (MetricThresholdIdentifier) other;
		return Objects.equals(groupName, identifier.groupName)
				&& Objects.equals(thresholdDisplayName, identifier.thresholdDisplayName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(groupName, thresholdDisplayName);
	}
}
