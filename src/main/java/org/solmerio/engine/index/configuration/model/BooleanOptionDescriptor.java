package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/**
 * An option that is switched on ("true") or off ("false").
 */
public class BooleanOptionDescriptor extends ConfigOptionDescriptorBase {

	/** Constructor. */
	/* package */ BooleanOptionDescriptor(AnalysisConfigurationBase configuration, Field field,
			AConfigExposed exposed) {
		super(configuration, field, exposed);
	}

	/**
	 * Parses "true" or "false" (ignoring case).
	 *
	 * @throws ProjectConfigurationException
	 *             for any other value
	 */
	@Override
	protected Object parseValue(String value) throws ProjectConfigurationException {
		if (value != null && (value.trim().equalsIgnoreCase("true") || value.trim().equalsIgnoreCase("false"))) {
			return Boolean.parseBoolean(value.trim());
		}
		throw new ProjectConfigurationException("Invalid boolean value '" + value + "' for option " + getName());
	}
}
