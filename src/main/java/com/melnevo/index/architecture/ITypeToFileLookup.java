package com.melnevo.index.architecture;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.lib.commons.collections.ListMap;

/** Looks up the uniform paths of the files holding an element (type or file) of an architecture's scope. */
public interface ITypeToFileLookup {

	/** Returns the uniform paths of the files holding the given type (or the file itself). */
	List<String> getFiles(String typeOrFile);

	/**
	 * Creates the lookup for the architecture: a file-based architecture's elements are files already, a type-based
	 * architecture's types are looked up in the given map from type names to uniform paths.
	 */
	static ITypeToFileLookup create(ArchitectureDefinition architecture, ListMap<String, String> typeToFilesLookup) {
		if (architecture.isFileBased()) {
			return Collections::singletonList;
		}
		return typeToFilesLookup::getCollectionOrEmpty;
	}
}
