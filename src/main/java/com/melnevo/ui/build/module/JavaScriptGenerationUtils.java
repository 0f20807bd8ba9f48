package com.melnevo.ui.build.module;

import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;

/** Generates Closure JavaScript code that mirrors Java types for the UI. */
public class JavaScriptGenerationUtils {

	/** The JavaScript namespace of generated types. */
	public static final String GENERATED_NAMESPACE = "ts.data";

	/**
	 * Generates a Closure enum for the given Java enum: a constant per enum literal whose value is the literal's
	 * name, e.g. <code>ts.data.EColor = { RED: 'RED' }</code>.
	 * 
	 * @throws SolmeRioException
	 *             if the given class is no enum.
	 */
	public static String generateEnumJS(Class<?> enumClass) throws SolmeRioException {
		if (!enumClass.isEnum()) {
			throw new SolmeRioException("Not an enum: " + enumClass.getName());
		}
		String name = GENERATED_NAMESPACE + "." + enumClass.getSimpleName();
		StringBuilder builder = new StringBuilder();
		builder.append("/** Generated - do not modify. */\n");
		builder.append("goog.provide('").append(name).append("');\n\n");
		builder.append("/** @enum {string} */\n");
		builder.append(name).append(" = {\n");
		Object[] constants = enumClass.getEnumConstants();
		for (int i = 0; i < constants.length; i++) {
			String literal = ((Enum<?>) constants[i]).name();
			builder.append("\t").append(literal).append(": '").append(literal).append("'");
			if (i < constants.length - 1) {
				builder.append(",");
			}
			builder.append("\n");
		}
		builder.append("};\n");
		return builder.toString();
	}

	/**
	 * Generates a Closure "enum" whose constants are the given instances (serialized as JSON object literals), named
	 * by the given function, e.g. <code>ts.data.EPerspective = { FINDINGS: {...} }</code>.
	 * 
	 * @throws SolmeRioException
	 *             if an instance cannot be serialized.
	 */
	public static <T> String generateEnumFromInstances(Class<T> instanceType, List<T> instances, String enumName,
			Function<T, String> literalFunction) throws SolmeRioException {
		String name = GENERATED_NAMESPACE + "." + enumName;
		StringBuilder builder = new StringBuilder();
		builder.append("/** Generated - do not modify. */\n");
		builder.append("goog.provide('").append(name).append("');\n\n");
		builder.append("/** @const {!Object<string, !Object>} Instances of ").append(instanceType.getSimpleName())
				.append(" */\n");
		builder.append(name).append(" = {\n");
		for (int i = 0; i < instances.size(); i++) {
			T instance = instances.get(i);
			String json;
			try {
				json = JsonUtils.serializeToJSON(instance);
			} catch (RuntimeException e) {
				throw new SolmeRioException("Could not serialize " + instance + ": " + e.getMessage(), e);
			}
			builder.append("\t").append(literalFunction.apply(instance)).append(": ").append(json);
			if (i < instances.size() - 1) {
				builder.append(",");
			}
			builder.append("\n");
		}
		builder.append("};\n");
		return builder.toString();
	}
}
