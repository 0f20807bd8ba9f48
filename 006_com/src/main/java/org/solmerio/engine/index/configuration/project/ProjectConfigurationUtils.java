package org.solmerio.engine.index.configuration.project;

import java.util.regex.Pattern;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods regarding project configurations.
 */
public class ProjectConfigurationUtils {

	/**
	 * The allowed characters of the project id inside the regular expression. The
	 * '-' is always placed in front so it is interpreted literally.
	 */
	private static final String PROJECT_ID_ALLOWED_CHARACTERS = "-_.a-zA-Z0-9";

	/** Allowed characters for a valid project id */
	public static final Pattern PROJECT_ID_REGEX = Pattern
			.compile("^(?!aliases$)[" + PROJECT_ID_ALLOWED_CHARACTERS + "]+$");

	/** Forbidden characters and words for a valid project id */
	public static final Pattern PROJECT_ID_FORBIDDEN_CHARACTERS_REGEX = Pattern
			.compile("[^" + PROJECT_ID_ALLOWED_CHARACTERS + "]+|aliases");

	/**
	 * Checks whether the information of the passed configuration satisfies
	 * Melnevo's current constraints as to identifiers and names.
	 * 
	 * @param storageLayer
	 *            the storage layer to check other identifiers against
	 * @param projectConfiguration
	 *            the project configuration to check
	 */
	public static void checkProjectNameAndIdAndAlias(StorageLayer storageLayer,
			ProjectConfiguration projectConfiguration) throws ProjectConfigurationException, StorageException {
		// "__global__" matches PROJECT_ID_REGEX because underscores are allowed, so it needs this
		// separate check.
		if ("__global__".equals(projectConfiguration.getId())) {
			throw new ProjectConfigurationException(
					"__global__ is a reserved identifier and cannot be used as project id.");
		}

		// This must come before isValidIdOrAlias, because Pattern.matcher throws
		// NullPointerException on a null id.
		if (StringUtils.isEmpty(projectConfiguration.getId())) {
			throw new ProjectConfigurationException("Missing project id!");
		}

		// The regex rejects exactly "aliases" but accepts ids that only contain it, such as
		// "aliases2".
		if (!isValidIdOrAlias(projectConfiguration.getId())) {
			throw new ProjectConfigurationException(
					"Invalid project id! May only contain alphanumeric characters, underscore, hyphen and dot.");
		}

		// An empty alias is normalised to null. This lets checkDuplicateIdOrAlias skip the alias
		// scan, and no empty alias is ever stored.
		if (StringUtils.isEmpty(projectConfiguration.getAlias())) {
			projectConfiguration.setAlias(null);
		} else if (!isValidIdOrAlias(projectConfiguration.getAlias())) {
			throw new ProjectConfigurationException(
					"Invalid project alias! May only contain alphanumeric characters, underscore, hyphen and dot.");
		}

		if (StringUtils.isEmpty(projectConfiguration.getName())) {
			throw new ProjectConfigurationException("Missing project name!");
		}

		// This runs last, so the project index is only opened for ids and aliases that are
		// syntactically valid.
		checkDuplicateIdOrAlias(storageLayer, projectConfiguration);
	}

	/**
	 * Checks for duplicate project IDs or aliases
	 * 
	 * @param storageLayer
	 *            the storage layer to check other identifiers against
	 * @param projectConfiguration
	 *            the project configuration to check
	 */
	private static void checkDuplicateIdOrAlias(StorageLayer storageLayer,
			ProjectConfiguration projectConfiguration) throws StorageException, ProjectConfigurationException {
		ProjectIndex projectIndex = IndexUtils.openProjectIndex(storageLayer);
		// The id is looked up only as an id, without alias resolution. The alias is compared only
		// against other projects' aliases below.
		if (projectIndex.getProjectWithoutAliasResolution(projectConfiguration.getId()) != null) {
			throw new ProjectConfigurationException("Project with ID " + projectConfiguration.getId() + " already exists!");
		}

		if (projectConfiguration.getAlias() != null) {
			// This is a linear scan over every project; projects with a null alias never match.
			for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
				if (projectConfiguration.getAlias().equals(projectInfo.getAlias())) {
					throw new ProjectConfigurationException("The alias is already in use by another project!");
				}
			}
		}
	}

	/**
	 * @return true if the provided ID or alias is valid.
	 */
	public static boolean isValidIdOrAlias(String idOrAlias) {
		return PROJECT_ID_REGEX.matcher(idOrAlias).matches();
	}

	/**
	 * Determines the {@link AnalysisProfile} to use with the given project state and
	 * {@link ProjectConfiguration}.
	 * 
	 * @param storageLayer
	 *            {@link StorageLayer} to read profile from
	 * @param projectConfiguration
	 *            {@link ProjectConfiguration} to read profile information from
	 * 
	 * @return the corresponding {@link AnalysisProfile}
	 */
	public static AnalysisProfile determineAnalysisProfile(StorageLayer storageLayer,
			ProjectConfiguration projectConfiguration) throws ProjectConfigurationException, StorageException {
		AnalysisProfile embeddedProfile = projectConfiguration.getEmbeddedProfile();
		String profileName = projectConfiguration.getAnalysisProfileName();

		// Exactly one of profile name or embedded profile must be present; both and neither are
		// rejected.
		if (!StringUtils.isEmpty(profileName) && embeddedProfile != null) {
			throw new ProjectConfigurationException(
					"Project configuration has both embedded profile and referenced profile!");
		}

		if (StringUtils.isEmpty(profileName) && embeddedProfile == null) {
			throw new ProjectConfigurationException("Analysis profile not provided!");
		}

		AnalysisProfile profile = embeddedProfile;

		// not embedded profile -> look up profile by name
		if (profile == null) {
			AnalysisProfileIndex profileIndex = IndexUtils.openAnalysisProfileIndex(storageLayer);
			// The name is looked up only when no profile is embedded, so an embedded profile never
			// reaches the index.
			profile = profileIndex.getValue(profileName);
			if (profile == null) {
				throw new ProjectConfigurationException("No analysis profile found with name " + profileName + "!");
			}
		}
		return profile;
	}

	/**
	 * Loads the name of the analysis profile assigned to the given project.
	 */
	public static String getAnalysisProfileNameForProject(String projectName, StorageLayer storageLayer)
			throws StorageException {
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(
				projectName,
				storageLayer);

		return projectConfiguration.getAnalysisProfileName();
	}

	/**
	 * Returns the instance of {@link ProjectConfiguration} of the given project by
	 * reading from store
	 */
	public static ProjectConfiguration getProjectConfiguration(String projectId, StorageLayer storageLayer)
			throws StorageException {
		SchemaAwareStorageSystem projectPartition = storageLayer.openProjectStorageSystem(projectId);
		MetaIndex projectMetaIndex = projectPartition.openProjectIndex(MetaIndex.class, null);
		// This may return null when the project has no stored configuration.
		// loadIssueTrackerConnectorFromStorage checks for that.
		return projectMetaIndex.getValue(ProjectConfiguration.class);
	}

	/**
	 * Returns the instance of {@link ProjectConfiguration} of the given project by
	 * reading from store
	 */
	public static ProjectConfiguration getProjectConfiguration(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		// Callers of this overload never see an embedded profile, unlike the overload taking a
		// project id. The loaded object is changed in place.
		projectConfiguration.setEmbeddedProfile(null);
		return projectConfiguration;
	}
}
