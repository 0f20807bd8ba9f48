package org.solmerio.engine.persistence.index.keyed;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Describes the queryable fields of the objects of a {@link KeyedObjectIndexBase}: their key and the values of
 * their fields. Textual field values are converted with the type mapped to the field name (see
 * {@link #addFieldTypeMappings(Map)}); unmapped text fields are {@link EKeyedObjectType#STRING strings}. Field names
 * are case-insensitive.
 */
public abstract class KeyedObjectDescriber<T> {

	/** The types of the fields, by lower-cased field name. */
	private final Map<String, EKeyedObjectType> fieldTypes = new HashMap<>();

	/** Returns the key of the object. */
	public abstract String getKey(T object);

	/**
	 * Returns the raw values of the fields of the object by field name. Values are {@link String}s, {@link Number}s
	 * or {@link Boolean}s (or {@code null}).
	 */
	protected abstract Map<String, Object> getRawFieldValues(T object);

	/** Adds (or replaces) the types of the given fields. */
	public synchronized void addFieldTypeMappings(Map<String, EKeyedObjectType> fieldTypeMapping) {
		fieldTypeMapping.forEach((field, type) -> fieldTypes.put(normalizeFieldName(field), type));
	}

	/** Returns a copy of the field types by (lower-cased) field name. */
	public synchronized Map<String, EKeyedObjectType> getFieldTypeMappings() {
		return new HashMap<>(fieldTypes);
	}

	/**
	 * Returns the values of the fields of the object by lower-cased field name, with textual values converted to the
	 * type of their field.
	 */
	public synchronized Map<String, Object> getFieldValues(T object) {
		Map<String, Object> values = new HashMap<>();
		getRawFieldValues(object).forEach((field, value) -> {
			String name = normalizeFieldName(field);
			EKeyedObjectType type = fieldTypes.get(name);
			if (type != null && value instanceof String) {
				value = type.convert((String) value);
			}
			values.put(name, value);
		});
		return values;
	}

	/** Returns the normalized (lower-cased) field name. */
	public static String normalizeFieldName(String fieldName) {
		return fieldName.toLowerCase(Locale.ROOT);
	}
}
