package org.solmerio.lib.commons.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedClassField;
import org.solmerio.lib.commons.serialization.objects.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/**
 * The entities of a Java serialization stream by handle, and the stream's top-level contents (the
 * root entities), so the stream can be changed (e.g. classes renamed) and written again.
 */
public class SerializedEntityPool {

	/** The entities by handle, in stream order. */
	private final Map<Integer, SerializedEntityBase> entities = new LinkedHashMap<>();

	/**
	 * The top-level contents of the stream: entities, null, or byte arrays of block data. Each
	 * content knows its pool, so the list alone suffices to write the stream.
	 */
	private final List<Object> rootEntities = new ArrayList<>();

	/** Registers the entity under its handle; called by the entity's constructor. */
	public void registerEntity(int handle, SerializedEntityBase entity) {
		entities.put(handle, entity);
	}

	/** Returns the entity with the handle as the given type. Throws if it has another type. */
	public <T extends SerializedEntityBase> T getEntity(int handle, Class<T> type) {
		SerializedEntityBase entity = entities.get(handle);
		if (!type.isInstance(entity)) {
			throw new IllegalArgumentException("Entity " + handle + " is no " + type.getSimpleName() + ": " + entity);
		}
		return type.cast(entity);
	}

	/** Returns the entity with the handle, or null. */
	public SerializedEntityBase getEntity(int handle) {
		return entities.get(handle);
	}

	/** Returns all entities of the type, in stream order. */
	public <T extends SerializedEntityBase> List<T> getEntities(Class<T> type) {
		List<T> result = new ArrayList<>();
		for (SerializedEntityBase entity : entities.values()) {
			if (type.isInstance(entity)) {
				result.add(type.cast(entity));
			}
		}
		return result;
	}

	/** Returns the descriptor of the class with the name, or null if the stream has none. */
	public SerializedClass findClass(String className) {
		for (SerializedClass serializedClass : getEntities(SerializedClass.class)) {
			if (className.equals(serializedClass.getName())) {
				return serializedClass;
			}
		}
		return null;
	}

	/**
	 * Renames the class in all class descriptors and in the type signatures of fields (also as
	 * array component type).
	 */
	public void renameClass(String oldName, String newName) {
		String oldSignature = "L" + oldName.replace('.', '/') + ";";
		String newSignature = "L" + newName.replace('.', '/') + ";";
		for (SerializedClass serializedClass : getEntities(SerializedClass.class)) {
			String name = serializedClass.getName();
			if (oldName.equals(name)) {
				serializedClass.setName(newName);
			} else if (name != null && name.startsWith("[") && name.endsWith("L" + oldName + ";")) {
				serializedClass.setName(name.substring(0, name.length() - oldName.length() - 2) + "L" + newName + ";");
			}
			for (SerializedClassField field : serializedClass.getFields()) {
				if (field.getTypeSignatureHandle() == null) {
					continue;
				}
				SerializedStringObject signature = getEntity(field.getTypeSignatureHandle(), SerializedStringObject.class);
				if (signature.getValue().endsWith(oldSignature)) {
					String value = signature.getValue();
					signature.setValue(value.substring(0, value.length() - oldSignature.length()) + newSignature);
				}
			}
		}
	}

	/** Returns the top-level contents of the stream (modifiable). */
	public List<Object> getRootEntities() {
		return rootEntities;
	}
}
