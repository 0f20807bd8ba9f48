package org.solmerio.engine.index.configuration.instance;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;

/**
 * The configuration of a connector in a project: the connector type (its name) and the values of
 * its options. The connector's identifier, which distinguishes several connectors of a project, is
 * kept as option {@value #IDENTIFIER_OPTION}.
 */
public class ConnectorConfiguration extends NamedConfigurableObjectBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Name of the option that holds the connector's identifier. */
	public static final String IDENTIFIER_OPTION = "Repository identifier";

	/** Constructor. The identifier may be null. */
	public ConnectorConfiguration(String type, String identifier) {
		super(type);
		if (identifier != null) {
			setOptionValue(IDENTIFIER_OPTION, identifier);
		}
	}

	/** Constructor for deserialization. */
	@SuppressWarnings("unused")
	private ConnectorConfiguration() {
		super(null);
	}

	/** Returns the connector type (e.g. the readable name of a repository connector). */
	public String getType() {
		return getName();
	}

	/**
	 * Orders the option values like the given options of the connector's descriptor; values of other
	 * options follow in their previous order.
	 */
	public void sortOptionMap(List<ConfigOptionDescriptorBase> options) {
		Map<String, String> optionMap = getOptionMap();
		Map<String, String> sorted = new LinkedHashMap<>();
		for (ConfigOptionDescriptorBase option : options) {
			if (optionMap.containsKey(option.getName())) {
				sorted.put(option.getName(), optionMap.get(option.getName()));
			}
		}
		for (Map.Entry<String, String> entry : optionMap.entrySet()) {
			sorted.putIfAbsent(entry.getKey(), entry.getValue());
		}
		optionMap.clear();
		optionMap.putAll(sorted);
	}

	/** Sets the options of this connector to the (non-null) option values of the given descriptor. */
	public void setOptionsFromDescriptor(ConnectorDescriptorBase descriptor) {
		for (ConfigOptionDescriptorBase option : descriptor.getOptions()) {
			if (option.getValue() != null) {
				setOptionValue(option.getName(), String.valueOf(option.getValue()));
			}
		}
	}

	/** Returns the connector's identifier, or <code>null</code> if it has none. */
	public String getIdentifier() {
		return getOptionValue(IDENTIFIER_OPTION);
	}
}
