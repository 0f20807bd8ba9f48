package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An option holding a list of key/value pairs. In the string form, the pairs are separated by line
 * breaks or commas, and key and value by "->" (or, if there is none, by the first '=').
 */
public class StringValuePairListOptionDescriptor extends ConfigOptionDescriptorBase {

	/** Constructor. */
	/* package */ StringValuePairListOptionDescriptor(AnalysisConfigurationBase configuration, Field field,
			AConfigExposed exposed) {
		super(configuration, field, exposed);
	}

	/**
	 * Parses the string form into key/value pairs (an empty list for null).
	 *
	 * @throws ProjectConfigurationException
	 *             if an entry has no separator
	 */
	public static PairList<String, String> parseFromString(String value) throws ProjectConfigurationException {
		PairList<String, String> result = new PairList<>();
		for (String entry : CollectionOptionDescriptorBase.parseStringToListOfStrings(value)) {
			int separatorIndex = entry.indexOf("->");
			int separatorLength = 2;
			if (separatorIndex < 0) {
				separatorIndex = entry.indexOf('=');
				separatorLength = 1;
			}
			if (separatorIndex < 0) {
				throw new ProjectConfigurationException(
						"Invalid entry '" + entry + "': key and value must be separated by '->' or '='.");
			}
			result.add(entry.substring(0, separatorIndex).trim(),
					entry.substring(separatorIndex + separatorLength).trim());
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	protected Object parseValue(String value) throws ProjectConfigurationException {
		return parseFromString(value);
	}
}
