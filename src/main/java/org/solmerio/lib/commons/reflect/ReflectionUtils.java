package org.solmerio.lib.commons.reflect;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Utility methods for reflection. */
public class ReflectionUtils {

	/** Returns the fields declared by the class and all its superclasses. */
	public static List<Field> getAllFields(Class<?> type) {
		List<Field> result = new ArrayList<>();
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			result.addAll(Arrays.asList(current.getDeclaredFields()));
		}
		return result;
	}

	/**
	 * Returns the field with the name declared by the class or a superclass (the nearest one), or
	 * null if there is none.
	 */
	public static Field getField(Class<?> type, String name) {
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			for (Field field : current.getDeclaredFields()) {
				if (field.getName().equals(name)) {
					return field;
				}
			}
		}
		return null;
	}
}
