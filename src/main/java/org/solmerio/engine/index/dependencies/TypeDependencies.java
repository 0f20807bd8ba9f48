package org.solmerio.engine.index.dependencies;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.collections.ListMap;

/** The dependencies of a type (or file): the names of the types it depends on, each with the referencing locations. */
public class TypeDependencies implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The name of the depending type (or uniform path of the depending file). */
	private final String typeName;

	/** The locations referencing each type depended on, by type name. */
	private final ListMap<String, ElementLocation> dependencies;

	/** Creates the dependencies. */
	public TypeDependencies(String typeName, ListMap<String, ? extends ElementLocation> dependencies) {
		this.typeName = typeName;
		this.dependencies = new ListMap<>(dependencies);
	}

	/** Returns the name of the depending type. */
	public String getTypeName() {
		return typeName;
	}

	/** Returns the names of the types depended on. */
	public List<String> getDependencies() {
		return new ArrayList<>(dependencies.getKeys());
	}

	/** Returns the locations referencing the given type, empty if there are none. */
	public List<ElementLocation> getLocations(String dependency) {
		return dependencies.getCollectionOrEmpty(dependency);
	}
}
