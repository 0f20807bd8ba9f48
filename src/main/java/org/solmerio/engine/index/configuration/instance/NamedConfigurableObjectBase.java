package org.solmerio.engine.index.configuration.instance;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base class of configuration objects that have a name and a set of named option values (kept in
 * the order they were set).
 */
public abstract class NamedConfigurableObjectBase implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name. */
	@JsonProperty("name")
	private String name;

	/** The option values by option name. */
	@JsonProperty("options")
	private final LinkedHashMap<String, String> options = new LinkedHashMap<>();

	/** Constructor. */
	protected NamedConfigurableObjectBase(String name) {
		this.name = name;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Sets the name. */
	protected void setName(String name) {
		this.name = name;
	}

	/** Returns the names of the options that have a value, in the order they were set. */
	public Set<String> getOptionNames() {
		return new LinkedHashSet<>(options.keySet());
	}

	/** Returns the value of the given option, or <code>null</code> if it has none. */
	public String getOptionValue(String optionName) {
		return options.get(optionName);
	}

	/** Sets the value of the given option. */
	public void setOptionValue(String optionName, String value) {
		options.put(optionName, value);
	}

	/** Removes the value of the given option. */
	public void removeOption(String optionName) {
		options.remove(optionName);
	}

	/** Returns the option map itself, for subclasses that reorder it. */
	protected Map<String, String> getOptionMap() {
		return options;
	}
}
