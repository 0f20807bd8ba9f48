package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;
import java.util.Comparator;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An option of a configuration, bound to a field annotated with {@link AConfigExposed}: setting the
 * option's value writes the parsed value into the field.
 */
public abstract class ConfigOptionDescriptorBase extends ConfigurationItemBase {

	/** The configuration the option belongs to. */
	private final AnalysisConfigurationBase configuration;

	/** The field holding the option's value. */
	private final Field field;

	/** How prominently the option is shown. */
	private final EConfigVisibility visibility;

	/** Constructor. */
	protected ConfigOptionDescriptorBase(AnalysisConfigurationBase configuration, Field field,
			AConfigExposed exposed) {
		super(exposed.name(), exposed.description());
		this.configuration = configuration;
		this.field = field;
		this.visibility = exposed.visibility();
		field.setAccessible(true);
		setOwner(configuration);
	}

	/**
	 * Creates the descriptor for the given exposed field, choosing the kind of option by the
	 * field's type.
	 */
	/* package */ static ConfigOptionDescriptorBase create(AnalysisConfigurationBase configuration, Field field,
			AConfigExposed exposed) {
		Class<?> type = field.getType();
		if (type == boolean.class || type == Boolean.class) {
			return new BooleanOptionDescriptor(configuration, field, exposed);
		}
		if (type == AccountCredentials.class) {
			return new AccountCredentialsOptionDescriptor(configuration, field, exposed);
		}
		if (PairList.class.isAssignableFrom(type)) {
			return new StringValuePairListOptionDescriptor(configuration, field, exposed);
		}
		if (java.util.List.class.isAssignableFrom(type)) {
			return new CollectionOptionDescriptorBase.StringListOptionDescriptor(configuration, field, exposed);
		}
		return new SimpleOptionDescriptor(configuration, field, exposed);
	}

	/** Returns the configuration the option belongs to. */
	public AnalysisConfigurationBase getConfiguration() {
		return configuration;
	}

	/** Returns how prominently the option is shown. */
	public EConfigVisibility getVisibility() {
		return visibility;
	}

	/** Returns a comparator ordering options by visibility (default first, expert last). */
	public static Comparator<ConfigOptionDescriptorBase> getByVisibilityComparator() {
		return Comparator.comparing(ConfigOptionDescriptorBase::getVisibility);
	}

	/** Parses the given value and writes it into the option's field. */
	@Override
	public void setValue(String value) throws ProjectConfigurationException {
		Object parsedValue = parseValue(value);
		try {
			field.set(configuration, parsedValue);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw new ProjectConfigurationException("Could not set option " + getName() + ": " + e.getMessage(), e);
		}
	}

	/** Returns the current value of the option's field. */
	public Object getValue() {
		try {
			return field.get(configuration);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Field of option " + getName() + " not accessible", e);
		}
	}

	/** Returns the type of the option's field. */
	protected Class<?> getFieldType() {
		return field.getType();
	}

	/**
	 * Converts the given string to a value of the field's type.
	 *
	 * @throws ProjectConfigurationException
	 *             if the value is not valid
	 */
	protected abstract Object parseValue(String value) throws ProjectConfigurationException;

	/** Option for strings, numbers and enum constants. */
	private static class SimpleOptionDescriptor extends ConfigOptionDescriptorBase {

		/** Constructor. */
		private SimpleOptionDescriptor(AnalysisConfigurationBase configuration, Field field, AConfigExposed exposed) {
			super(configuration, field, exposed);
		}

		/** {@inheritDoc} */
		@Override
		protected Object parseValue(String value) throws ProjectConfigurationException {
			Class<?> type = getFieldType();
			if (type == String.class) {
				return value;
			}
			if (value == null) {
				if (type.isPrimitive()) {
					throw new ProjectConfigurationException("Missing value for option " + getName());
				}
				return null;
			}
			String trimmed = value.trim();
			try {
				if (type == int.class || type == Integer.class) {
					return Integer.parseInt(trimmed);
				}
				if (type == long.class || type == Long.class) {
					return Long.parseLong(trimmed);
				}
				if (type == double.class || type == Double.class) {
					return Double.parseDouble(trimmed);
				}
			} catch (NumberFormatException e) {
				throw new ProjectConfigurationException("Invalid number '" + value + "' for option " + getName(), e);
			}
			if (type.isEnum()) {
				for (Object constant : type.getEnumConstants()) {
					if (((Enum<?>) constant).name().equalsIgnoreCase(trimmed)
							|| constant.toString().equalsIgnoreCase(trimmed)) {
						return constant;
					}
				}
				throw new ProjectConfigurationException("Invalid value '" + value + "' for option " + getName());
			}
			throw new ProjectConfigurationException(
					"Unsupported type " + type.getName() + " of option " + getName());
		}
	}
}
