package org.solmerio.engine.index.option;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Describes the structure of option classes: the fields that hold an option's values.
 */
public class OptionDescriptor {

	/**
	 * Returns the fields of the given option class and its superclasses that hold option values
	 * (all fields that are neither static nor transient), made accessible. Fields of superclasses
	 * come first.
	 */
	public static List<Field> getOptionFields(Class<?> optionClass) {
		List<Field> fields = new ArrayList<>();
		Class<?> currentClass = optionClass;
		List<Class<?>> hierarchy = new ArrayList<>();
		while (currentClass != null && currentClass != Object.class) {
			hierarchy.add(0, currentClass);
			currentClass = currentClass.getSuperclass();
		}
		for (Class<?> clazz : hierarchy) {
			for (Field field : clazz.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
					continue;
				}
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}
}
