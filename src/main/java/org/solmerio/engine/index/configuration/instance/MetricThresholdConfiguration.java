package org.solmerio.engine.index.configuration.instance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A named set of metric thresholds, organized in groups. A configuration may inherit the thresholds
 * of a base configuration; its own thresholds replace inherited ones with the same group and display
 * name.
 */
public class MetricThresholdConfiguration extends NamedConfigurableObjectBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of the base configuration, or null. */
	@JsonProperty("baseConfigurationName")
	private String baseConfigurationName;

	/** The thresholds by group name. */
	@JsonProperty("thresholdGroups")
	private final LinkedHashMap<String, List<MetricThreshold>> thresholdGroups = new LinkedHashMap<>();

	/** The loaded base configuration (see {@link #setBaseConfiguration}); not persisted. */
	private transient MetricThresholdConfiguration baseConfiguration;

	/** Constructor. */
	public MetricThresholdConfiguration(String name, String baseConfigurationName) {
		super(name);
		this.baseConfigurationName = baseConfigurationName;
	}

	/** Constructor for deserialization. */
	@SuppressWarnings("unused")
	private MetricThresholdConfiguration() {
		super(null);
	}

	/** Returns whether the configuration inherits from a base configuration. */
	public boolean hasBaseConfiguration() {
		return baseConfigurationName != null;
	}

	/** Returns the name of the base configuration, or null. */
	public String getBaseConfigurationName() {
		return baseConfigurationName;
	}

	/** Sets the loaded base configuration (which must carry the base configuration name). */
	public void setBaseConfiguration(MetricThresholdConfiguration baseConfiguration) {
		this.baseConfiguration = baseConfiguration;
	}

	/** Adds a threshold to the given group. */
	public void addThreshold(String groupName, MetricThreshold threshold) {
		thresholdGroups.computeIfAbsent(groupName, name -> new ArrayList<>()).add(threshold);
	}

	/**
	 * Returns the thresholds of this configuration (not of its base configurations) by group name,
	 * in the order of the groups.
	 */
	public Map<String, List<MetricThreshold>> getThresholdGroups() {
		return Collections.unmodifiableMap(thresholdGroups);
	}

	/**
	 * Returns the threshold with the given display name in the given group of this configuration
	 * (not looking into base configurations).
	 */
	public Optional<MetricThreshold> findThreshold(String groupName, String displayName) {
		List<MetricThreshold> thresholds = thresholdGroups.get(groupName);
		if (thresholds == null) {
			return Optional.empty();
		}
		return thresholds.stream().filter(threshold -> Objects.equals(threshold.getDisplayName(), displayName))
				.findFirst();
	}

	/**
	 * Creates a configuration with the same name that holds the thresholds of this configuration and
	 * of all its base configurations (own thresholds win).
	 *
	 * @throws MetricThresholdConfigurationException
	 *             if a base configuration has not been loaded or the inheritance is cyclic
	 */
	public MetricThresholdConfiguration createEvaluatedConfigurationFromBaseConfigurations()
			throws MetricThresholdConfigurationException {
		List<MetricThresholdConfiguration> chain = new ArrayList<>();
		MetricThresholdConfiguration current = this;
		while (current != null) {
			if (chain.contains(current)) {
				throw new MetricThresholdConfigurationException(
						"Cyclic base configurations for threshold configuration " + getName());
			}
			chain.add(current);
			if (current.hasBaseConfiguration() && current.baseConfiguration == null) {
				throw new MetricThresholdConfigurationException("Base configuration "
						+ current.baseConfigurationName + " of " + current.getName() + " has not been loaded");
			}
			current = current.baseConfiguration;
		}

		MetricThresholdConfiguration result = new MetricThresholdConfiguration(getName(), null);
		Map<String, Map<String, MetricThreshold>> merged = new LinkedHashMap<>();
		for (int i = chain.size() - 1; i >= 0; i--) {
			for (Map.Entry<String, List<MetricThreshold>> group : chain.get(i).thresholdGroups.entrySet()) {
				Map<String, MetricThreshold> byName = merged.computeIfAbsent(group.getKey(),
						name -> new LinkedHashMap<>());
				for (MetricThreshold threshold : group.getValue()) {
					byName.put(threshold.getDisplayName(), threshold);
				}
			}
		}
		for (Map.Entry<String, Map<String, MetricThreshold>> group : merged.entrySet()) {
			for (MetricThreshold threshold : group.getValue().values()) {
				result.addThreshold(group.getKey(), threshold);
			}
		}
		return result;
	}
}
