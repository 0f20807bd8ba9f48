package com.melnevo.index.architecture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;

/** Builds the scope of an architecture assessment from the {@link TypeDependencyIndex}. */
public class IndexBasedArchitectureAnalysis {

	/** Returns for each type of the project its dependencies (type names) with their locations. */
	public static Map<String, ListMap<String, ElementLocation>> buildTypeBasedScope(
			TypeDependencyIndex typeDependencyIndex) throws StorageException {
		Map<String, ListMap<String, ElementLocation>> scope = new HashMap<>();
		for (Pair<String, ArrayList<TypeDependencies>> entry : typeDependencyIndex.getAllEntries()) {
			for (TypeDependencies typeDependencies : entry.getSecond()) {
				ListMap<String, ElementLocation> dependencies = scope.computeIfAbsent(typeDependencies.getTypeName(),
						key -> new ListMap<>());
				for (String dependency : typeDependencies.getDependencies()) {
					dependencies.addAll(dependency, typeDependencies.getLocations(dependency));
				}
			}
		}
		return scope;
	}

	/**
	 * Returns for each file of the project its dependencies (uniform paths of the files holding the types that its
	 * types depend on) with their locations. Dependencies within a file are left out.
	 */
	public static Map<String, ListMap<String, ElementLocation>> buildFileBasedScope(
			TypeDependencyIndex typeDependencyIndex, ListMap<String, String> typeToFilesLookup)
			throws StorageException {
		Map<String, ListMap<String, ElementLocation>> scope = new HashMap<>();
		for (Pair<String, ArrayList<TypeDependencies>> entry : typeDependencyIndex.getAllEntries()) {
			String file = entry.getFirst();
			ListMap<String, ElementLocation> dependencies = scope.computeIfAbsent(file, key -> new ListMap<>());
			for (TypeDependencies typeDependencies : entry.getSecond()) {
				for (String dependency : typeDependencies.getDependencies()) {
					for (String targetFile : typeToFilesLookup.getCollectionOrEmpty(dependency)) {
						if (!targetFile.equals(file)) {
							dependencies.addAll(targetFile, typeDependencies.getLocations(dependency));
						}
					}
				}
			}
		}
		return scope;
	}
}
