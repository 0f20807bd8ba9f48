package com.melnevo.index.requirements_tracing.merge_request;

import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.issue.QueryableEntityUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Evaluates the spec item mapping defined for each architecture component
 * and caches the resulting spec item ids (from spec item mapping queries)
 * in the componentToSpecItemIds field.
 */
public class SpecItemMappingToIdsEvaluator {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Mapping from architecture component name to the spec item ids identified by the
	 * component's spec item mapping.
	 */
	private final Map<String, List<String>> componentToSpecItemIds = new HashMap<>();

	/**
	 * Index of spec items the mapping queries are run against.
	 */
	private final SpecItemHistoryIndex specItemHistoryIndex;

	private final SchemaAwareStorageSystem globalStorageSystem;

	private final SchemaAwareStorageSystem projectStorageSystem;

	private final User currentUser;

	/**
	 * Creates an instance.
	 */
	public SpecItemMappingToIdsEvaluator(SpecItemHistoryIndex specItemHistoryIndex,
										 SchemaAwareStorageSystem globalStorageSystem,
										 SchemaAwareStorageSystem projectStorageSystem,
										 User currentUser) {
		this.specItemHistoryIndex = specItemHistoryIndex;
		this.globalStorageSystem = globalStorageSystem;
		this.projectStorageSystem = projectStorageSystem;
		this.currentUser = currentUser;
	}

	/**
	 * Evaluates the given architecture definition to find all spec item mappings
	 * and caches the resulting spec item ids in the componentToSpecItemIds field.
	 */
	public void evaluate(ArchitectureDefinition architectureDefinition) throws StorageException {
		// Components without a mapping get no entry in the map at all. This is unlike a failed
		// query, which leaves an empty list.
		for (ComponentNode component : architectureDefinition.getAllComponents()) {
			if (StringUtils.isEmpty(component.getSpecItemMapping())) {
				continue;
			}

			List<String> specItemIds = evaluateMapping(component.getName(), component.getSpecItemMapping());
			// Components sharing a name overwrite each other, so the last one wins. Calling
			// evaluate again adds to the existing entries and overwrites them.
			componentToSpecItemIds.put(component.getName(), specItemIds);
		}
	}

	/**
	 * Evaluates a spec item mapping query.
	 */
	public List<String> evaluateMapping(String componentName, String specItemMapping)
			throws StorageException {
		// Query parse or compile errors are logged and yield an empty list. A StorageException
		// still propagates to the caller.
		try {
			return QueryableEntityUtils.runIssueQueryNow(specItemHistoryIndex, specItemMapping,
					projectStorageSystem, globalStorageSystem, currentUser);
		} catch (QueryCompilationException | QueryParsingException e) {
			LOGGER.error("Evaluating spec item mapping query " + specItemMapping + " for component "
					+ componentName + " failed badly.", e);
			return Collections.emptyList();
		}
	}

	/**
	 * Returns the computed spec item mapping identifiers from the component names
	 */
	public Map<String, List<String>> getComponentToSpecItemIds() {
		// Returns the field itself, so callers see and can change the live map.
		return componentToSpecItemIds;
	}
}
