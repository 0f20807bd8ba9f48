package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Creates the {@link ITypeLookupEnvironment} of the files: all types of the {@link TypeIndex} (of the project files
 * and the library infos), looked up ignoring case for case-insensitive languages (e.g. ABAP). The types are read once
 * per factory. The method mapping and project modules do not narrow the lookup.
 */
public class TypeLookupEnvironmentFactory {

	/** The index of the types. */
	private final TypeIndex typeIndex;

	/** The types by name, read on first use. */
	private Map<String, Type> types;

	/** The types by name ignoring case, read on first use. */
	private Map<String, Type> typesIgnoringCase;

	/** Constructor. */
	public TypeLookupEnvironmentFactory(TypeIndex typeIndex, MethodToTypeMappingIndex methodToTypeMappingIndex,
			ProjectModuleIndex projectModuleIndex) {
		this.typeIndex = typeIndex;
	}

	/** Returns the environment for the file of the given path and language. */
	public ITypeLookupEnvironment getLookupEnvironment(String uniformPath, ELanguage language)
			throws StorageException {
		if (types == null) {
			types = new HashMap<>();
			typesIgnoringCase = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (Pair<String, Type> entry : typeIndex.getAllEntries()) {
				types.put(entry.getSecond().getName(), entry.getSecond());
				typesIgnoringCase.put(entry.getSecond().getName(), entry.getSecond());
			}
		}
		Map<String, Type> lookup = language.isCaseSensitive() ? types : typesIgnoringCase;
		return new ITypeLookupEnvironment() {

			/** {@inheritDoc} */
			@Override
			public boolean isKnownType(String typeName) {
				return lookup.containsKey(typeName);
			}

			/** {@inheritDoc} */
			@Override
			public Type lookupType(String typeName) {
				return lookup.get(typeName);
			}
		};
	}
}
