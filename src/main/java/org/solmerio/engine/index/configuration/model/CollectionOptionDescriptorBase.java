package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class of options holding a list of values. In the string form, the entries are separated by
 * line breaks or commas; surrounding whitespace is ignored and empty entries are dropped.
 */
public abstract class CollectionOptionDescriptorBase extends ConfigOptionDescriptorBase {

	/** Constructor. */
	protected CollectionOptionDescriptorBase(AnalysisConfigurationBase configuration, Field field,
			AConfigExposed exposed) {
		super(configuration, field, exposed);
	}

	/** Splits the given string into its list entries (an empty list for null). */
	public static List<String> parseStringToListOfStrings(String value) {
		List<String> result = new ArrayList<>();
		if (value == null) {
			return result;
		}
		for (String entry : value.split("[\\r\\n,]+")) {
			String trimmed = entry.trim();
			if (!trimmed.isEmpty()) {
				result.add(trimmed);
			}
		}
		return result;
	}

	/** Option holding a list of strings. */
	/* package */ static class StringListOptionDescriptor extends CollectionOptionDescriptorBase {

		/** Constructor. */
		/* package */ StringListOptionDescriptor(AnalysisConfigurationBase configuration, Field field,
				AConfigExposed exposed) {
			super(configuration, field, exposed);
		}

		/** {@inheritDoc} */
		@Override
		protected Object parseValue(String value) {
			return parseStringToListOfStrings(value);
		}
	}
}
