package com.melnevo.index.check;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.driver.MelnevoInstallationUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.findings.FindingTypeDescription;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Loads a custom projects-and-checks.json file which allows loading custom descriptions of checks into the schema for
 * certain projects.
 */
public class ChecksDescriptionsLoader {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Name of the file.
	 */
	public static final String PROJECTS_AND_CHECKS_FILE = "projects-and-checks.json";

	private static final String PROJECTS_KEY = "projects";
	private static final String CHECKS_KEY = "checks";
	private static final String CHECK_ANALYSIS_GROUP_KEY = "analysis-group";
	private static final String CHECK_ID_KEY = "id";

	/**
	 * Tries to load a projects-and-checks.json file from two different locations. If the file can not be found, this
	 * method just returns and leaves the checks untouched. If it can not be parsed, an error is logged.
	 * <p>
	 * If a valid file was found, the method tries to replace the check descriptions for each matching check ID with the
	 * description provided by the given function.
	 * <p>
	 * Loading first looks for the file as a config file of the installation and then in the given folder.
	 */
	public static void loadCheckDescriptions(Function<String, Optional<String>> readCheckDescription,
											 IndexLayer indexLayer, File folderForCheckJsonSpecification) {

		// The installation config file takes precedence. The given folder is only used when no
		// config file is found there.
		File projectsAndChecksFile = Optional.of(MelnevoInstallationUtils.locateConfigFile(ChecksDescriptionsLoader.PROJECTS_AND_CHECKS_FILE)).filter(File::exists).orElse(null);
		if (projectsAndChecksFile == null) {
			projectsAndChecksFile = new File(folderForCheckJsonSpecification, ChecksDescriptionsLoader.PROJECTS_AND_CHECKS_FILE);
			// A missing file is not an error, and no descriptions are changed.
			if (!projectsAndChecksFile.exists()) {
				return;
			}
		}

		LOGGER.info("Found projects and checks JSON file: " + projectsAndChecksFile.getAbsolutePath());
		try {
			String fileJsonContents = FileSystemUtils.readFileUTF8(projectsAndChecksFile);
			// The top level of the file must be a JSON array of loading specifications.
			ArrayNode loadingSpecifications = CCSMAssert.checkedCast(JsonUtils.deserializeFromJson(fileJsonContents),
					ArrayNode.class);
			Iterator<JsonNode> loadingSpecificationsIt = loadingSpecifications.elements();
			while (loadingSpecificationsIt.hasNext()) {
				// Specifications are written one after another. An exception stops the remaining
				// ones, but those already written stay in the schema.
				processLoadingSpecification(readCheckDescription, indexLayer, loadingSpecificationsIt.next());
			}
		} catch (JsonSerializationException | IOException | StorageException e) {
			// If something goes wrong we continue as if there would not have been a file in the first
			// place.
			LOGGER.error("Could not process json override specs: " + e);
		}
	}

	/**
	 * Process one entry in the json-array for each config.
	 */
	private static void processLoadingSpecification(Function<String, Optional<String>> readCheckDescription,
			IndexLayer indexLayer,
			JsonNode loadSpecificationNode) throws StorageException {

		// Each specification lists project ids under "projects" and checks under "checks". The
		// checks are read again for every project.
		Iterator<JsonNode> projectsNodeIt = loadSpecificationNode.get(PROJECTS_KEY).elements();
		while (projectsNodeIt.hasNext()) {
			String projectId = projectsNodeIt.next().asText();
			CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(new PublicProjectId(projectId));

			Iterator<JsonNode> checksNodeIt = loadSpecificationNode.get(CHECKS_KEY).elements();
			List<String> checkTypeIds = new ArrayList<>();
			List<String> newDescriptions = new ArrayList<>();
			while (checksNodeIt.hasNext()) {
				JsonNode checkNode = checksNodeIt.next();

				String analysisGroup = checkNode.get(CHECK_ANALYSIS_GROUP_KEY).asText();
				// The check id is used as is in the type id, and turned into a valid file name for
				// the description lookup.
				String checkId = checkNode.get(CHECK_ID_KEY).asText();
				String checkName = FileSystemUtils.toValidFileName(checkId);
				String typeId = IndexFinding.makeFindingTypeId(analysisGroup, checkId);

				// keep type ids and descriptions aligned
				Optional<String> newDescription = readCheckDescription.apply(checkName);
				// Checks without a new description are left out of both lists, so index i in one
				// list matches index i in the other.
				if (newDescription.isPresent()) {
					checkTypeIds.add(typeId);
					newDescriptions.add(newDescription.get());
				}
			}

			saveUpdatedDescriptionsIntoSchema(projectStorageSystem, checkTypeIds, newDescriptions);
		}
	}

	/**
	 * Replace old description in the schema with the new ones.
	 * <p>
	 * Tries to preserve all other information of the previous entry in the schema.
	 */
	private static void saveUpdatedDescriptionsIntoSchema(CommitResolvingStorageSystem projectStorageSystem,
			List<String> checkTypeIds, List<String> newDescriptions) throws StorageException {
		FindingsSchemaIndex findingsSchemaIndex = projectStorageSystem.openProjectIndex(FindingsSchemaIndex.class,
				null);
		// The old descriptions come back in the same order as checkTypeIds, which keeps them
		// aligned with newDescriptions.
		List<FindingTypeDescription> oldFindingTypeDescriptions = findingsSchemaIndex.getValues(checkTypeIds);

		PairList<String, FindingTypeDescription> newFindingTypeDescriptions = new PairList<>();
		for (int i = 0; i < oldFindingTypeDescriptions.size(); i++) {
			FindingTypeDescription oldFindingTypeDescription = oldFindingTypeDescriptions.get(i);

			// Only the description text is replaced. The name, the tool and all property
			// descriptions are copied from the old entry.
			FindingTypeDescription newFindingTypeDescription = new FindingTypeDescription(
					oldFindingTypeDescription.getName(), newDescriptions.get(i),
					oldFindingTypeDescription.getTool());
			oldFindingTypeDescription.getPropertyDescriptions()
					.forEach((property, description) -> newFindingTypeDescription.setPropertyDescription(property,
							description));

			newFindingTypeDescriptions.add(Pair.createPair(checkTypeIds.get(i), newFindingTypeDescription));
		}
		findingsSchemaIndex.setValues(newFindingTypeDescriptions);
	}

}
