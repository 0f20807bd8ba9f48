package com.melnevo.ui.export;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * Derives JavaScript type definitions from Java classes: each non-static, non-transient field (also of super
 * classes) becomes a property, named like its JSON name, with the Closure type corresponding to its Java type.
 */
public class JavaToJavaScriptClassExporter {

	/**
	 * Returns the exported form of the given classes.
	 * 
	 * @throws ExportTypeException
	 *             if two of the classes would get the same JavaScript name.
	 */
	public static Collection<ExportedJavaScriptClass> getExportedJavaScriptClasses(List<Class<?>> classes,
			Logger logger) throws ExportTypeException {
		Map<String, Class<?>> classesByName = new HashMap<>();
		for (Class<?> exportedClass : classes) {
			Class<?> previous = classesByName.put(exportedClass.getSimpleName(), exportedClass);
			if (previous != null && previous != exportedClass) {
				throw new ExportTypeException("The classes " + previous.getName() + " and " + exportedClass.getName()
						+ " would both be exported as " + exportedClass.getSimpleName());
			}
		}

		List<ExportedJavaScriptClass> result = new ArrayList<>();
		for (Class<?> exportedClass : classesByName.values()) {
			Map<String, String> properties = new LinkedHashMap<>();
			collectProperties(exportedClass, classesByName, properties, logger);
			result.add(new ExportedJavaScriptClass(exportedClass.getSimpleName(), exportedClass, properties));
		}
		return result;
	}

	/** Collects the properties of the given class and its super classes (super classes first). */
	private static void collectProperties(Class<?> type, Map<String, Class<?>> exportedClasses,
			Map<String, String> properties, Logger logger) {
		if (type == null || type == Object.class) {
			return;
		}
		collectProperties(type.getSuperclass(), exportedClasses, properties, logger);
		for (Field field : type.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
					|| field.isAnnotationPresent(JsonIgnore.class)) {
				continue;
			}
			properties.put(getPropertyName(field), toClosureType(field.getGenericType(), exportedClasses, logger));
		}
	}

	/** Returns the name of the property of the field (its JSON name). */
	private static String getPropertyName(Field field) {
		JsonProperty jsonProperty = field.getAnnotation(JsonProperty.class);
		if (jsonProperty != null && !jsonProperty.value().isEmpty()) {
			return jsonProperty.value();
		}
		return field.getName();
	}

	/** Returns the Closure type expression for the given Java type. */
	private static String toClosureType(Type type, Map<String, Class<?>> exportedClasses, Logger logger) {
		if (type instanceof ParameterizedType) {
			ParameterizedType parameterizedType = (ParameterizedType) type;
			Type[] arguments = parameterizedType.getActualTypeArguments();
			Class<?> rawType = (Class<?>) parameterizedType.getRawType();
			if (Collection.class.isAssignableFrom(rawType) && arguments.length == 1) {
				return "?Array<" + toClosureType(arguments[0], exportedClasses, logger) + ">";
			}
			if (Map.class.isAssignableFrom(rawType) && arguments.length == 2) {
				return "?Object<" + toClosureType(arguments[0], exportedClasses, logger) + ","
						+ toClosureType(arguments[1], exportedClasses, logger) + ">";
			}
			return toClosureType(rawType, exportedClasses, logger);
		}
		if (type instanceof GenericArrayType) {
			return "?Array<" + toClosureType(((GenericArrayType) type).getGenericComponentType(), exportedClasses,
					logger) + ">";
		}
		if (!(type instanceof Class)) {
			// type variables and wildcards
			return "?";
		}
		return toClosureType((Class<?>) type, exportedClasses, logger);
	}

	/** Returns the Closure type expression for the given Java class. */
	private static String toClosureType(Class<?> type, Map<String, Class<?>> exportedClasses, Logger logger) {
		if (type == String.class || type == char.class || type == Character.class) {
			return "?string";
		}
		if (type == boolean.class) {
			return "boolean";
		}
		if (type == Boolean.class) {
			return "?boolean";
		}
		if (type.isPrimitive()) {
			return "number";
		}
		if (Number.class.isAssignableFrom(type)) {
			return "?number";
		}
		if (type.isArray()) {
			return "?Array<" + toClosureType(type.getComponentType(), exportedClasses, logger) + ">";
		}
		if (Collection.class.isAssignableFrom(type)) {
			return "?Array<?>";
		}
		if (Map.class.isAssignableFrom(type)) {
			return "?Object";
		}
		if (exportedClasses.get(type.getSimpleName()) == type) {
			return "?" + ExportedJavaScriptClass.NAMESPACE + "." + type.getSimpleName();
		}
		if (type.isEnum()) {
			// enums are serialized by the names of their literals
			return "?string";
		}
		logger.debug("Type " + type.getName() + " is not exported to JavaScript; using unknown type.");
		return "?";
	}
}
