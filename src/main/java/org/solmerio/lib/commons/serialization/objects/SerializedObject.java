package org.solmerio.lib.commons.serialization.objects;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/**
 * An object of a Java serialization stream. Its data is kept per class of its hierarchy, from the
 * topmost serializable class down to its own class: the field values (primitives boxed, objects
 * as the Integer handle of the referenced entity or null) and the data its custom serialization
 * wrote (Integer handles, null, or byte arrays of block data).
 */
public class SerializedObject extends SerializedEntityBase {

	/** The data written for one class of the hierarchy. */
	public static class ClassData {

		/** The field values by field name, in the order of the class descriptor. */
		private final Map<String, Object> fieldValues = new LinkedHashMap<>();

		/** The data the custom serialization wrote. */
		private final List<Object> annotations = new ArrayList<>();

		/** Returns the field values by field name (modifiable). */
		public Map<String, Object> getFieldValues() {
			return fieldValues;
		}

		/** Returns the data the custom serialization wrote (modifiable). */
		public List<Object> getAnnotations() {
			return annotations;
		}
	}

	/** The handle of the class descriptor of the object. */
	private final int classHandle;

	/** The data by handle of the class descriptor, from the topmost class down. */
	private final Map<Integer, ClassData> classData = new LinkedHashMap<>();

	/** Constructor. */
	public SerializedObject(SerializedEntityPool pool, int handle, int classHandle) {
		super(pool, handle);
		this.classHandle = classHandle;
	}

	/** Returns the handle of the class descriptor of the object. */
	public int getClassHandle() {
		return classHandle;
	}

	/** Returns the data by handle of the class descriptor, from the topmost class down (modifiable). */
	public Map<Integer, ClassData> getClassData() {
		return classData;
	}

	/**
	 * Returns the value of the field with the name, searching from the object's own class up the
	 * hierarchy, or null if there is no such field.
	 */
	public Object getFieldValue(String fieldName) {
		List<ClassData> data = new ArrayList<>(classData.values());
		for (int i = data.size() - 1; i >= 0; i--) {
			if (data.get(i).getFieldValues().containsKey(fieldName)) {
				return data.get(i).getFieldValues().get(fieldName);
			}
		}
		return null;
	}
}
