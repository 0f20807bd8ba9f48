package com.melnevo.index.dashboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Project-dashboard index. For each project name, it contains one key for each dashboard that references
 * this project. The key is built as follows:
 * <p>
 * &lt;projectId&gt;{@value DASHBOARD_PROJECT_MAPPING_KEY_SEPARATOR}&lt;dashboardId&gt;
 * </p>
 * where UUID.toString() is represented as String.
 * <p>
 * Each key is associated with a zero byte array as value, because the index does not support null values.
 * </p>
 */
@Index(name = ProjectDashboardsMappingIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK})
public class ProjectDashboardsMappingIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index */
	protected static final String INDEX_NAME = "dashboard-project-mappings";

	// Separator between project id and dashboard id. For example, project "alpha" and dashboard
	// 123e4567-e89b-12d3-a456-426614174000 give "alpha#!#123e4567-e89b-12d3-a456-426614174000".
	private static final String DASHBOARD_PROJECT_MAPPING_KEY_SEPARATOR = "#!#";

	// One shared empty array serves as every value. Only the presence of a key carries
	// information.
	private static final byte[] DUMMY_VALUE = new byte[0];

	/** Constructor. */
	public ProjectDashboardsMappingIndex(IStore store) {
		super(store);
	}

	/** Reverses the given {@link SetMap} and merges all its key/values into index. */
	public void addProjectDashboardMappings(SetMap<UUID, PublicProjectId> dashboardIdsToProjects)
			throws StorageException {
		List<String> keys = new ArrayList<>();

		// Each dashboard contributes one key per referenced project. All keys are written together
		// in a single put.
		for (Map.Entry<UUID, Set<PublicProjectId>> dashboardIdToProjects : dashboardIdsToProjects) {
			keys.addAll(getKeysForDashboardAndProjects(dashboardIdToProjects.getKey(),
					dashboardIdToProjects.getValue()));
		}

		storeKeysWithDummyValues(keys);
	}

	private void storeKeysWithDummyValues(List<String> keys) throws StorageException {
		List<byte[]> values = new ArrayList<>();
		// One value per key, so zip pairs two lists of equal length.
		keys.forEach(key -> values.add(DUMMY_VALUE));
		store.putWithStrings(PairList.zip(keys, values));
	}

	/** Stores all given top level project names linked to the given dashboard. */
	/* package */ void addProjectDashboardMappings(UUID dashboardId, Set<PublicProjectId> projectsInDashboard)
			throws StorageException {
		List<String> keys = getKeysForDashboardAndProjects(dashboardId, projectsInDashboard);
		storeKeysWithDummyValues(keys);
	}

	/** Stores the single dashboard existence for the project without any remaining data. */
	/* package */ void addProjectDashboardMapping(PublicProjectId projectId, UUID dashboardId) throws StorageException {
		addProjectDashboardMappings(dashboardId, Collections.singleton(projectId));
	}

	/** Retrieves the dashboard IDs for the given top level project ID. */
	public Set<UUID> getDashboardsForProject(PublicProjectId projectId) throws StorageException {
		// The prefix includes the separator, so project "foo" does not match keys belonging to
		// project "foobar".
		List<byte[]> rawKeys = StorageUtils.listKeysStartingWith(
				projectId + DASHBOARD_PROJECT_MAPPING_KEY_SEPARATOR,
				store);

		return rawKeys.stream()
				.map(rawKey -> extractDashboardFromKey(rawKey, projectId)).collect(Collectors.toSet());
	}

	/** Extracts the dashboard UUID from the given key. */
	private static UUID extractDashboardFromKey(byte[] rawKey, PublicProjectId projectId) {
		String fullKey = StringUtils.bytesToString(rawKey);
		// Cuts off the prefix by length. For "alpha#!#<uuid>", 5 + 3 = 8 characters are removed,
		// leaving the 36-character UUID text.
		return UUID.fromString(
				fullKey.substring(projectId.toString().length() + DASHBOARD_PROJECT_MAPPING_KEY_SEPARATOR.length()));
	}

	/**
	 * Removes the given mappings between a dashboard and all the given top level project ids referenced by it.
	 */
	/* package */ void removeMappings(UUID dashboardId, Set<PublicProjectId> referencedProjects) throws StorageException {
		// Only keys for the listed projects are removed. Mappings to projects missing from the set
		// remain.
		store.removeWithStrings(getKeysForDashboardAndProjects(dashboardId, referencedProjects));
	}

	private static List<String> getKeysForDashboardAndProjects(UUID dashboardId, Set<PublicProjectId> projects) {
		return CollectionUtils.map(projects, project -> buildKey(project, dashboardId));
	}

	/** Builds the key from the given top level project and dashboard id. */
	private static String buildKey(PublicProjectId projectId, UUID dashboardId) {
		return projectId + DASHBOARD_PROJECT_MAPPING_KEY_SEPARATOR + dashboardId;
	}

	/**
	 * Removes all the given dashboard mappings in the index.
	 */
	/* package */ void removeMappingsForDashboard(UUID dashboardId) throws StorageException {
		// Reads every key in the index, so the cost grows with all stored mappings, not only this
		// dashboard's.
		List<String> allKeys = StorageUtils.listStringKeys(store);

		String dashboardKeySuffix = DASHBOARD_PROJECT_MAPPING_KEY_SEPARATOR + dashboardId;
		// UUID strings always have 36 characters, so separator plus UUID matches only keys of
		// exactly this dashboard.
		List<String> keysToRemove = allKeys.stream().filter(key -> key.endsWith(dashboardKeySuffix))
				.collect(Collectors.toList());
		store.removeWithStrings(keysToRemove);
	}

	/** Lists all keys for this index. */
	public List<String> listKeys() throws StorageException {
		// Keys come back in the raw "<project>#!#<dashboard>" form.
		return StorageUtils.listStringKeys(store);
	}

}
