package org.solmerio.engine.index.core;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BinaryOperator;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.cache.IndexWithCache;
import org.solmerio.engine.persistence.cache.StorageCacheBase;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;

/**
 * The index storing all projects.
 */
@Index(name = ProjectIndex.INDEX_NAME)
@IndexWithCache(ProjectIndex.AliasCache.class)
public class ProjectIndex extends SerializationBasedValueIndexBase<ProjectInfo> implements IGlobalIndex {

	/** The name of the index */
	public static final String INDEX_NAME = "projects";

	/** The alias caches of all storage layers in this server instance, see {@link #invalidateAliasCache()}. */
	private static final Set<AliasCache> ALIAS_CACHES = Collections.newSetFromMap(new WeakHashMap<>());

	/** Access for cache for project aliases. */
	private final SynchronizedCacheAccess<AliasCache> aliasCacheAccess;

	/** Constructor */
	public ProjectIndex(IStore store, SynchronizedCacheAccess<AliasCache> aliasCacheAccess) {
		super(store);
		this.aliasCacheAccess = aliasCacheAccess;
	}

	/**
	 * Invalidates the alias caches of all storage layers in this server instance, e.g. after projects were written
	 * through a transaction whose writes reached the caches before the commit.
	 */
	public static void invalidateAliasCache() {
		synchronized (ALIAS_CACHES) {
			ALIAS_CACHES.forEach(AliasCache::invalidateThreadSafe);
		}
	}

	/**
	 * Finds the project info for the given alias. Returns the ProjectInfo or null if no matching project was found.
	 */
	private ProjectInfo findProjectForAlias(String alias) throws StorageException {
		// The alias map is built lazily on first use after an invalidation. An unknown alias
		// yields null.
		return aliasCacheAccess.getOrUpdate(aliasCache -> aliasCache.findProjectForAlias(alias, this));
	}

	/** Throws UnsupportedOperationException. */
	@Override
	public void setOrMergeValue(String key, ProjectInfo value, BinaryOperator<ProjectInfo> mergeFunction)
			throws UnsupportedOperationException {
		// All writes must go through setProject so the alias cache is dropped whenever a project
		// changes.
		throw new UnsupportedOperationException("Use setProject instead.");
	}

	/** Throws UnsupportedOperationException. */
	@Override
	public void setOrMergeValues(PairList<String, ProjectInfo> keysAndValues,
			BinaryOperator<ProjectInfo> mergeFunction) {
		throw new UnsupportedOperationException("Use setProject instead.");
	}

	/**
	 * Creates or updates a project in the index.
	 */
	public void setProject(ProjectInfo projectInfo) throws StorageException {
		CCSMAssert.isNotNull(projectInfo);
		// The project id is the storage key, so it must be non-null.
		CCSMAssert.isNotNull(projectInfo.getId());
		// The project's alias may have changed, so the whole alias map is discarded.
		aliasCacheAccess.invalidate("Project updated: " + projectInfo.getId());
		super.setValue(projectInfo.getId(), projectInfo);
	}

	/** Throws UnsupportedOperationException. */
	@Override
	public void setValue(String key, ProjectInfo value) {
		throw new UnsupportedOperationException("Use setProject instead.");
	}

	/** Throws UnsupportedOperationException. */
	@Override
	public void setValues(PairList<String, ProjectInfo> values) {
		throw new UnsupportedOperationException("Use setProject instead.");
	}

	/**
	 * Removes a specific project from the index.
	 */
	@Override
	public void removeValue(String projectId) throws StorageException {
		super.removeValue(projectId);
		// The removed project may still be in the alias map, so it is discarded.
		aliasCacheAccess.invalidate("Project removed: " + projectId);
	}

	/** Throws UnsupportedOperationException. */
	@Override
	public void removeValues(Collection<String> keys) {
		throw new UnsupportedOperationException("Use removeValue instead.");
	}

	/** Throws UnsupportedOperationException. */
	@Override
	public ProjectInfo getValue(@SuppressWarnings("unused") String key) {
		// Blocks raw reads so that callers choose alias resolution explicitly.
		throw new UnsupportedOperationException(
				"Use resolveProject or in special cases getProjectWithoutAliasResolution instead.");
	}

	/**
	 * Resolves a specific projectId or alias to the actual {@link ProjectInfo}, or <code>null</code> if no such project
	 * exists.
	 */
	public ProjectInfo resolveProject(String projectIdOrAlias) throws StorageException {
		// Aliases win over ids. If one project's alias equals another project's id, the aliased
		// project is returned.
		ProjectInfo projectInfo = findProjectForAlias(projectIdOrAlias);
		if (projectInfo == null) {
			projectInfo = super.getValue(projectIdOrAlias);
		}
		return projectInfo;
	}

	/** Returns the internal ids of all projects, including those being deleted or reanalyzed. */
	public List<InternalProjectId> getAllInternalProjectIds() throws StorageException {
		return CollectionUtils.map(getAllProjectInfos(), ProjectInfo::getInternalId);
	}

	/** Returns the {@link ProjectInfo}s of all projects, including those being deleted or reanalyzed. */
	public List<ProjectInfo> getAllProjectInfos() throws StorageException {
		return getAllEntries().extractSecondList();
	}

	/**
	 * Returns the {@link ProjectInfo} for the given id, or <code>null</code> if no such project exists.
	 *
	 * <b>Note: Usually you want to call {@link #resolveProject(String)} instead!</b>
	 */
	public ProjectInfo getProjectWithoutAliasResolution(String projectId) throws StorageException {
		return super.getValue(projectId);
	}

	/** Returns the {@link ProjectInfo} for the given internal id, if such a project exists. */
	public Optional<ProjectInfo> tryResolveProject(InternalProjectId projectId) throws StorageException {
		return Optional.ofNullable(getProjectWithoutAliasResolution(projectId.toString()));
	}

	/**
	 * Resolves the given project id or alias to the project id. Returns <code>null</code> for <code>null</code> input.
	 */
	public String resolveAlias(String projectIdOrAlias) throws StorageException {
		if (projectIdOrAlias == null) {
			return null;
		}

		ProjectInfo project = findProjectForAlias(projectIdOrAlias);
		if (project != null) {
			return project.getId();
		}

		// no alias defined -> directly return project id
		return projectIdOrAlias;
	}

	/** Resolves all patterns over the project ids and aliases. */
	public Set<String> resolvePatterns(List<String> crossAnnotationProjects) throws StorageException {
		Set<String> matchingProjectIds = new HashSet<>();
		// Loads all projects once and reuses them for every pattern.
		List<ProjectInfo> allProjectInfos = getAllEntries().extractSecondList();
		List<Pattern> projectPatterns = CollectionUtils.map(crossAnnotationProjects,
			projectAntString -> AntPatternUtils.convertPattern(projectAntString, true));
		for (Pattern projectAliasOrIdPattern : projectPatterns) {
			matchingProjectIds.addAll(CollectionUtils.filterAndMap(allProjectInfos,
				projectInfo -> matchesAliasOrId(projectInfo, projectAliasOrIdPattern), ProjectInfo::getId));
		}
		return matchingProjectIds;
	}

	/** Checks <code>projectAliasOrIdPattern</code> for a match on either the id or alias of the project. */
	private static boolean matchesAliasOrId(ProjectInfo projectInfo, Pattern projectAliasOrIdPattern) {
		// matches() requires the whole id to match the pattern, not just part of it.
		boolean matches = projectAliasOrIdPattern.matcher(projectInfo.getId()).matches();
		String alias = projectInfo.getAlias();
		if (alias != null) {
			// A project is selected if either its id or its alias matches.
			matches |= projectAliasOrIdPattern.matcher(projectInfo.getAlias()).matches();
		}
		return matches;
	}

	/**
	 * Cache for project aliases.
	 */
	public static class AliasCache extends StorageCacheBase {
		/** Alias to Project Map */
		private Map<String, ProjectInfo> cache;

		/** Constructor. Registers the cache for {@link ProjectIndex#invalidateAliasCache()}. */
		public AliasCache() {
			synchronized (ALIAS_CACHES) {
				ALIAS_CACHES.add(this);
			}
		}

		/**
		 * Finds the project info for the given alias. Returns the ProjectInfo or null if no matching project was found.
		 */
		private ProjectInfo findProjectForAlias(String alias, ProjectIndex projectIndex) throws StorageException {
			// A null map means the cache was invalidated; it is rebuilt from all stored projects.
			if (cache == null) {
				updateCache(projectIndex);
			}

			return cache.get(alias);
		}

		/** Invalidates the cache. */
		public synchronized void invalidateThreadSafe() {
			// Only drops the map; the next lookup rebuilds it.
			cache = null;
		}

		/** Re-reads the cache from the database. */
		private void updateCache(ProjectIndex projectIndex) throws StorageException {
			cache = new HashMap<>();
			for (ProjectInfo project : projectIndex.getAllEntries().extractSecondList()) {
				// Projects without an alias are left out. If two projects share an alias, the one
				// read later overwrites the other.
				if (project.getAlias() != null) {
					cache.put(project.getAlias(), project);
				}
			}
		}

	}
}
