package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index of the types defined in each file. The key of a type is the uniform path of the defining file,
 * {@link #KEY_SEPARATOR} and the (qualified) type name. Types of external libraries (uploaded as library info) are
 * stored under paths starting with {@link #LIBRARY_INFO_PATH_PREFIX}.
 */
@Index(name = TypeIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class TypeIndex extends SerializationBasedValueIndexBase<Type> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "types";

	/** Separates the uniform path and the type name in keys. */
	public static final String KEY_SEPARATOR = "#!type!#";

	/** Prefix of the paths of library infos (the types of external libraries). */
	public static final String LIBRARY_INFO_PATH_PREFIX = "-library-info-/";

	/** Constructor. */
	public TypeIndex(IStore store) {
		super(store);
	}

	/** Replaces the types defined in the file with the given ones. */
	public void setTypes(String uniformPath, List<Type> types) throws StorageException {
		removeEntriesStartingWith(List.of(uniformPath + KEY_SEPARATOR));
		PairList<String, Type> keysAndTypes = new PairList<>();
		for (Type type : types) {
			keysAndTypes.add(uniformPath + KEY_SEPARATOR + type.getName(), type);
		}
		setValues(keysAndTypes);
	}

	/** Returns whether the uniform path is the path of a library info. */
	public static boolean isLibraryInfoPath(String uniformPath) {
		return uniformPath.startsWith(LIBRARY_INFO_PATH_PREFIX);
	}

	/** Returns whether the delta (of this index) contains types of external libraries. */
	public static boolean isExternalLibraryDelta(KeyDelta delta) {
		for (String uniformPath : getUniformPathsFromDelta(delta.getAllKeysAsStrings())) {
			if (isLibraryInfoPath(uniformPath)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the distinct uniform paths of the files of the given keys, in order of first occurrence. */
	public static List<String> getUniformPathsFromDelta(List<String> keys) {
		Set<String> uniformPaths = new LinkedHashSet<>();
		for (String key : keys) {
			uniformPaths.add(getUniformPath(key));
		}
		return new ArrayList<>(uniformPaths);
	}

	/** Returns the uniform paths of all files (not library infos) that define types. */
	public List<String> getAllFiles() throws StorageException {
		List<String> result = new ArrayList<>();
		for (String uniformPath : getUniformPathsFromDelta(getAllKeys())) {
			if (!isLibraryInfoPath(uniformPath)) {
				result.add(uniformPath);
			}
		}
		return result;
	}

	/** Returns the names of all types. */
	public Set<String> getAllTypeNames() throws StorageException {
		return new HashSet<>(getTypeFileLookupMap().getKeys());
	}

	/** Returns the uniform paths of the files defining each type, by type name. */
	public ListMap<String, String> getTypeFileLookupMap() throws StorageException {
		ListMap<String, String> result = new ListMap<>();
		for (String key : getAllKeys()) {
			result.add(getTypeName(key), getUniformPath(key));
		}
		return result;
	}

	/** Returns the uniform paths of the files defining each of the types, in the order of the type names. */
	public List<List<String>> getFilesForTypes(List<String> typeNames) throws StorageException {
		ListMap<String, String> lookup = getTypeFileLookupMap();
		List<List<String>> result = new ArrayList<>(typeNames.size());
		for (String typeName : typeNames) {
			result.add(lookup.getCollectionOrEmpty(typeName));
		}
		return result;
	}

	/** Returns the uniform path part of a key. */
	private static String getUniformPath(String key) {
		int separatorIndex = key.indexOf(KEY_SEPARATOR);
		if (separatorIndex < 0) {
			return key;
		}
		return key.substring(0, separatorIndex);
	}

	/** Returns the type name part of a key. */
	private static String getTypeName(String key) {
		int separatorIndex = key.indexOf(KEY_SEPARATOR);
		if (separatorIndex < 0) {
			return key;
		}
		return key.substring(separatorIndex + KEY_SEPARATOR.length());
	}
}
