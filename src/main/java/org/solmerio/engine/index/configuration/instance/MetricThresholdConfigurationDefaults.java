package org.solmerio.engine.index.configuration.instance;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The metric threshold configurations that are built in (not stored in the threshold configuration
 * index).
 */
public class MetricThresholdConfigurationDefaults {

	/** The names of the built-in configurations. */
	private static final Set<String> BUILT_IN_CONFIGURATION_NAMES = Collections.unmodifiableSet(
			new LinkedHashSet<>(Arrays.asList("Melnevo Default", "Project Default", "Non Code Default",
					"Issue Default")));

	/** Returns whether the configuration with the given name is built in. */
	public static boolean isBuiltInThresholdConfiguration(String configurationName) {
		return BUILT_IN_CONFIGURATION_NAMES.contains(configurationName);
	}
}
