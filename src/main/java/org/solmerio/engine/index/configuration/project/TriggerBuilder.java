package org.solmerio.engine.index.configuration.project;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Builds the description of a block trigger: the class of the block (an analysis step or
 * processor), its parameters, the renaming of the indexes it accesses, its concurrency and its
 * cost. The description is stored in the trigger index and compiled by the trigger compiler.
 * <p>
 * A parameter may occur several times; each occurrence has a map of attribute values. Adding an
 * attribute that the last occurrence of the parameter already has starts a new occurrence.
 */
public class TriggerBuilder {

	/** Reads and writes descriptions. */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** The description built. */
	private final TriggerDescription description = new TriggerDescription();

	/** Constructor. */
	public TriggerBuilder(Class<?> blockClass, ETriggerConcurrency concurrency) {
		description.blockClass = blockClass.getName();
		description.concurrency = concurrency;
	}

	/** Sets the expected cost of the trigger. */
	public TriggerBuilder setCost(ETriggerCost cost) {
		description.cost = cost;
		return this;
	}

	/** Sets the attribute of the given parameter. */
	public void addBlockParameter(String parameter, String attribute, String value) {
		List<Map<String, String>> occurrences = description.parameters.computeIfAbsent(parameter,
				name -> new ArrayList<>());
		if (occurrences.isEmpty() || occurrences.get(occurrences.size() - 1).containsKey(attribute)) {
			occurrences.add(new LinkedHashMap<>());
		}
		occurrences.get(occurrences.size() - 1).put(attribute, value);
	}

	/** Sets an attribute given as "parameter.attribute" (split at the last dot). */
	public void addBlockParameter(String parameterAndAttribute, String value) {
		int dotIndex = parameterAndAttribute.lastIndexOf('.');
		if (dotIndex < 0) {
			throw new IllegalArgumentException("Expected 'parameter.attribute' but got: " + parameterAndAttribute);
		}
		addBlockParameter(parameterAndAttribute.substring(0, dotIndex), parameterAndAttribute.substring(dotIndex + 1),
				value);
	}

	/** Adds one occurrence of the parameter for each of the values, setting the given attribute. */
	public void addBlockParameters(String parameter, String attribute, Collection<String> values) {
		List<Map<String, String>> occurrences = description.parameters.computeIfAbsent(parameter,
				name -> new ArrayList<>());
		for (String value : values) {
			Map<String, String> occurrence = new LinkedHashMap<>();
			occurrence.put(attribute, value);
			occurrences.add(occurrence);
		}
	}

	/** Adds one occurrence for each value, with the attribute given as "parameter.attribute". */
	public void addBlockParameters(String parameterAndAttribute, Collection<String> values) {
		int dotIndex = parameterAndAttribute.lastIndexOf('.');
		if (dotIndex < 0) {
			throw new IllegalArgumentException("Expected 'parameter.attribute' but got: " + parameterAndAttribute);
		}
		addBlockParameters(parameterAndAttribute.substring(0, dotIndex), parameterAndAttribute.substring(dotIndex + 1),
				values);
	}

	/**
	 * Lets the delta of the index start the trigger (beyond the deltas that its block class names), if it adds or
	 * changes an element of one of the languages (of any language if none is given).
	 */
	public TriggerBuilder startOnDelta(String indexName, ELanguage... languages) {
		description.startingDeltas.put(indexName, new LinkedHashSet<>(Arrays.asList(languages)));
		return this;
	}

	/** Lets the block access the index stored under the given new name instead of its default name. */
	public void renameIndex(String indexName, String newIndexName) {
		description.indexRenames.put(indexName, newIndexName);
	}

	/** Returns the simple name of the block class, which names the trigger. */
	public String getSimpleBlockName() {
		String blockClass = description.blockClass;
		return blockClass.substring(blockClass.lastIndexOf('.') + 1);
	}

	/** Returns the description as it is stored in the trigger index. */
	public String toDescription() {
		try {
			return MAPPER.writeValueAsString(description);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("Could not write trigger description: " + e.getMessage(), e);
		}
	}

	/**
	 * Reads a description written by {@link #toDescription()}.
	 *
	 * @throws IllegalArgumentException
	 *             if the text is no valid description
	 */
	public static TriggerDescription parseDescription(String text) {
		try {
			return MAPPER.readValue(text, TriggerDescription.class);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("Invalid trigger description: " + e.getMessage(), e);
		}
	}

	/** The data of a trigger description. */
	public static class TriggerDescription {

		/** The name of the block class. */
		public String blockClass;

		/** Which jobs may run in parallel. */
		public ETriggerConcurrency concurrency = ETriggerConcurrency.PARALLEL;

		/** The expected cost. */
		public ETriggerCost cost = ETriggerCost.NORMAL;

		/** The occurrences of each parameter, each an attribute map. */
		public LinkedHashMap<String, List<Map<String, String>>> parameters = new LinkedHashMap<>();

		/**
		 * The indexes whose deltas start the trigger beyond those its block class names, each with the languages of
		 * the added or changed elements that start it (empty for any).
		 */
		public LinkedHashMap<String, Set<ELanguage>> startingDeltas = new LinkedHashMap<>();

		/** The store names used instead of the default index names. */
		public LinkedHashMap<String, String> indexRenames = new LinkedHashMap<>();
	}
}
