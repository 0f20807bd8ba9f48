package com.melnevo.index.migration;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Serializes and deserializes objects whose classes were renamed, for storage migrations. Stored (Java-serialized)
 * data refers to classes by their stored names; for reading, each stored name is mapped to the "unmigrated" copy of
 * the class as it was when the data was written, and for writing, each "migrated" class is mapped back to the name it
 * is stored under. The mapping rewrites the class names in the serialized bytes: class descriptor names and the type
 * signatures of fields and array class names (up to {@value #MAX_ARRAY_DIMENSIONS} dimensions).
 */
public class ClassNameMigrator {

	/** The maximal number of array dimensions for which class names in array types are replaced. */
	private static final int MAX_ARRAY_DIMENSIONS = 3;

	/** The classes to read stored data as: class name by stored class name. */
	private final Map<String, String> unmigratedClassNamesByStoredName = new LinkedHashMap<>();

	/** The names to write classes under: stored class name by class name. */
	private final Map<String, String> storedNamesByMigratedClassName = new LinkedHashMap<>();

	/** Registers the class that stored data of the given stored class name is read as. */
	public void registerUnmigratedClass(String storedClassName, Class<?> unmigratedClass) {
		unmigratedClassNamesByStoredName.put(storedClassName, unmigratedClass.getName());
	}

	/** Registers a class whose objects are written under the given stored class name. */
	public void registerMigratedClass(String storedClassName, Class<?> migratedClass) {
		storedNamesByMigratedClassName.put(migratedClass.getName(), storedClassName);
	}

	/** Deserializes stored data, reading the registered stored classes as their unmigrated copies. */
	public Object deserialize(byte[] bytes) throws StorageException {
		return StorageUtils.deserialize(renameClasses(bytes, unmigratedClassNamesByStoredName));
	}

	/** Serializes the object, writing the registered migrated classes under their stored names. */
	public byte[] serialize(Serializable object) throws StorageException {
		return renameClasses(StorageUtils.serialize(object), storedNamesByMigratedClassName);
	}

	/**
	 * Replaces the class names in Java-serialized data. Names occur as length-prefixed (modified UTF-8) strings: as
	 * plain class names (class descriptors), as type signatures of fields ({@code Lpkg/Name;}, {@code [Lpkg/Name;})
	 * and as names of array classes ({@code [Lpkg.Name;}).
	 */
	private static byte[] renameClasses(byte[] bytes, Map<String, String> newNamesByOldName) {
		if (bytes == null || newNamesByOldName.isEmpty()) {
			return bytes;
		}
		List<byte[]> searched = new ArrayList<>();
		List<byte[]> replacements = new ArrayList<>();
		newNamesByOldName.forEach((oldName, newName) -> {
			searched.add(lengthPrefixed(oldName));
			replacements.add(lengthPrefixed(newName));
			String arrayPrefix = "";
			for (int dimensions = 0; dimensions <= MAX_ARRAY_DIMENSIONS; dimensions++) {
				// field type signatures use slashes (Lpkg/Name;), array class names dots ([Lpkg.Name;)
				searched.add(lengthPrefixed(arrayPrefix + toSignature(oldName)));
				replacements.add(lengthPrefixed(arrayPrefix + toSignature(newName)));
				if (dimensions > 0) {
					searched.add(lengthPrefixed(arrayPrefix + "L" + oldName + ";"));
					replacements.add(lengthPrefixed(arrayPrefix + "L" + newName + ";"));
				}
				arrayPrefix += "[";
			}
		});

		ByteArrayOutputStream result = new ByteArrayOutputStream(bytes.length);
		int position = 0;
		while (position < bytes.length) {
			int match = findMatch(bytes, position, searched);
			if (match < 0) {
				result.write(bytes[position]);
				position++;
			} else {
				result.writeBytes(replacements.get(match));
				position += searched.get(match).length;
			}
		}
		return result.toByteArray();
	}

	/** Returns the index of the pattern that occurs at the position, or -1 if none does. */
	private static int findMatch(byte[] bytes, int position, List<byte[]> patterns) {
		for (int i = 0; i < patterns.size(); i++) {
			byte[] pattern = patterns.get(i);
			if (position + pattern.length > bytes.length) {
				continue;
			}
			boolean matches = true;
			for (int j = 0; j < pattern.length && matches; j++) {
				matches = bytes[position + j] == pattern[j];
			}
			if (matches) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the type signature of the class name, e.g. {@code Lpkg/Name;}. */
	private static String toSignature(String className) {
		return "L" + className.replace('.', '/') + ";";
	}

	/** Returns the string as written by {@link DataOutputStream#writeUTF(String)}. */
	private static byte[] lengthPrefixed(String string) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeUTF(string);
		} catch (IOException e) {
			// writing to memory does not fail
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}
}
