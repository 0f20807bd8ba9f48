package com.melnevo.commons.lang;

import com.google.common.base.MoreObjects;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Helpers for writing toString() methods. */
public class ToStringHelpers {

	/**
	 * Returns a {@link MoreObjects.ToStringHelper} already filled with all non-static fields of the given object
	 * (including inherited ones), read by reflection.
	 */
	public static MoreObjects.ToStringHelper toReflectiveStringHelper(Object object) {
		MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(object);
		for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
					continue;
				}
				helper.add(field.getName(), readField(field, object));
			}
		}
		return helper;
	}

	/** Reads the given field, or returns a marker if it is not accessible. */
	private static Object readField(Field field, Object object) {
		try {
			field.setAccessible(true);
			return field.get(object);
		} catch (IllegalAccessException | RuntimeException e) {
			return "<inaccessible>";
		}
	}
}
