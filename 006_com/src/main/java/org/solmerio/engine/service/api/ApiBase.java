package org.solmerio.engine.service.api;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Context;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.logging.ILogger;

/** Base class for API services. */
public abstract class ApiBase {

	/** Parameter name for its scope. */
	public static final String PROJECT_PATH_PARAMETER = "project";

	/** The service info, injected from the context or set upon initialization. */
	@Context
	protected ISolmeRioServiceInfo info;

	/** Sets the service info. */
	public void init(ISolmeRioServiceInfo info) {
		// This sets the info for instances that are not injected by the container. It overwrites
		// any value injected through @Context.
		this.info = info;
	}

	/** Returns the service info. */
	protected ISolmeRioServiceInfo getServiceInfo() {
		// All shortcuts below dereference this value, so they fail with a NullPointerException
		// until it has been injected or set via init.
		return info;
	}

	/** Shortcut for the storage layer */
	protected StorageLayer getStorageLayer() {
		return getServiceInfo().getStorageLayer();
	}

	/** Returns the logger */
	protected ILogger getLogger() {
		return getServiceInfo().getLogger();
	}

	/** Shortcut for accessing the global storage system */
	protected SchemaAwareStorageSystem getGlobalStorageSystem() {
		return getServiceInfo().getGlobalStorageSystem();
	}

	/** Shortcut for accessing the project scope's storage system */
	protected CommitResolvingStorageSystem getProjectStorageSystem() {
		return getServiceInfo().getProjectStorageSystem();
	}

	/** Shortcut for opening the storage system of the given project. */
	protected SchemaAwareStorageSystem getProjectStorageSystem(String scope) throws StorageException {
		// This opens the storage system of the named project, which is independent of the current
		// project's storage system.
		return getServiceInfo().getStorageLayer().openProjectStorageSystem(scope);
	}

	/** Shortcut for accessing the permissions for this session. */
	protected ServicePermissions getPermissions() {
		return getServiceInfo().getPermissions();
	}

	/** Shortcut for accessing the current logged in user */
	protected User getUser() {
		return getServiceInfo().getUser();
	}

	/** Shortcut for opening project local index */
	protected <T extends IProjectIndex> T openProjectIndex(Class<T> cls, HistoryAccessOption historyOption)
			throws StorageException {
		return getProjectStorageSystem().openProjectIndex(cls, historyOption);
	}

	/** Shortcut for opening project local index with dynamic name */
	protected <T extends IProjectIndexWithDynamicName> T openProjectIndex(Class<T> cls, String name,
			HistoryAccessOption historyOption) throws StorageException {
		return getProjectStorageSystem().openProjectIndex(cls, name, historyOption);
	}

	/** Checks, if a certain project index is available */
	protected boolean projectIndexExists(String name) {
		return getProjectStorageSystem().hasIndex(name);
	}

	/** Shortcut for opening global index */
	protected <T extends IGlobalIndex> T openGlobalIndex(Class<T> cls, HistoryAccessOption historyOption)
			throws StorageException {
		return getGlobalStorageSystem().openGlobalIndex(cls, historyOption);
	}

	/** Shortcut for opening a project store for an index */
	protected IStore openStoreInProject(String name, Class<? extends IndexBase> index) throws StorageException {
		SchemaAwareStorageSystem storageSystem = getProjectStorageSystem();
		// The same storage system is both the receiver and an argument of openStoreChecked.
		return storageSystem.openStoreChecked(name, index, storageSystem, true, null);
	}

	/** Shortcut for opening a global store for an index */
	protected IStore openStoreGlobal(String name, Class<? extends IndexBase> index) throws StorageException {
		SchemaAwareStorageSystem storageSystem = getGlobalStorageSystem();
		return storageSystem.openStoreChecked(name, index, storageSystem, true, null);
	}

	/**
	 * Resolves a {@link UnresolvedCommitDescriptor} to a {@link CommitDescriptor} by opening the project's
	 * {@link CommitDescriptorIndex}
	 */
	public CommitDescriptor resolve(UnresolvedCommitDescriptor unresolvedCommitDescriptor) throws StorageException {
		// Opening the index is passed as a lambda, so it happens only when the utility invokes it.
		return UnresolvedCommitDescriptorUtils.resolve(unresolvedCommitDescriptor,
				() -> openProjectIndex(CommitDescriptorIndex.class, null));
	}

	/**
	 * Determines the {@link HistoryAccessOption} for reading in the current project storage system based on the
	 * unresolved commit descriptor
	 */
	protected HistoryAccessOption determineHistoryOption(UnresolvedCommitDescriptor unresolvedCommitDescriptor)
			throws StorageException {
		// A missing descriptor means no commit was requested, so the head of the default branch is
		// read.
		if (unresolvedCommitDescriptor == null) {
			return readDefaultBranchHead();
		}

		return IndexUtils.createReadHistoryAccessOption(resolve(unresolvedCommitDescriptor));
	}

	/**
	 * Determines the {@link HistoryAccessOption} for reading in the specified project storage system based on the
	 * unresolved commit descriptor
	 */
	protected HistoryAccessOption determineHistoryOption(UnresolvedCommitDescriptor unresolvedCommitDescriptor,
			String project) throws StorageException {
		if (unresolvedCommitDescriptor == null) {
			// This mirrors readDefaultBranchHead, but against the given project's storage system
			// instead of the current one.
			String defaultBranchName = getDefaultBranchName(getProjectStorageSystem(project));
			if (defaultBranchName != null) {
				return HistoryAccessOption.readHead(defaultBranchName);
			}
			return HistoryAccessOption.readHeadUnbranched();
		}

		// The lambda opens the given project's index rather than the current project's, so
		// resolution uses that project's commits.
		return IndexUtils.createReadHistoryAccessOption(UnresolvedCommitDescriptorUtils.resolve(
				unresolvedCommitDescriptor,
				() -> getProjectStorageSystem(project).openProjectIndex(CommitDescriptorIndex.class, null)));
	}

	/**
	 * Returns the history access option for the head of the default branch of the current project, i.e. the most-recent
	 * state. If no default branch is set, the head of the database is used.
	 */
	protected HistoryAccessOption readDefaultBranchHead() throws StorageException {
		String defaultBranchName = getDefaultBranchName();
		// Null means no default branch is configured, so the head is read without a branch.
		if (defaultBranchName != null) {
			return HistoryAccessOption.readHead(defaultBranchName);
		}
		return HistoryAccessOption.readHeadUnbranched();
	}

	/**
	 * Returns the default branch name of the current project, as specified in the {@link CommitDescriptorIndex}. If no
	 * default branch has been specified, {@code null} is returned.
	 */
	protected String getDefaultBranchName() throws StorageException {
		return getDefaultBranchName(getProjectStorageSystem());
	}

	/**
	 * Returns the default branch name of the given storage, as specified in the {@link CommitDescriptorIndex}. If no
	 * default branch has been specified, {@code null} is returned.
	 */
	public static String getDefaultBranchName(SchemaAwareStorageSystem storageSystem) throws StorageException {
		// This is static so that callers holding only a storage system can use it without any
		// service info.
		return storageSystem.openProjectIndex(CommitDescriptorIndex.class, null).getDefaultBranchName();
	}

	/** Shortcut for parsing a commit descriptor string and resolving it to a concrete commit */
	public CommitDescriptor parseCommit(String commit) throws StorageException {
		return resolve(UnresolvedCommitDescriptorUtils.parseCommit(commit));
	}

	/**
	 * Like {@link #parseCommit(String)}, however in case the commit string represents the latest timestamp, the given
	 * fallback timestamp is used instead.
	 */
	protected CommitDescriptor parseCommitWithFallbackTimestamp(String commit, long fallbackTimestamp)
			throws StorageException {
		CommitDescriptor commitDescriptor = resolve(UnresolvedCommitDescriptorUtils.parseCommit(commit));
		// Long.MAX_VALUE marks the latest state. It is swapped for the fallback while the branch
		// is kept. For example, a branch "main" at Long.MAX_VALUE with fallback 1000 becomes
		// ("main", 1000).
		if (commitDescriptor.getTimestamp() == Long.MAX_VALUE) {
			return new CommitDescriptor(commitDescriptor.getBranchName(), fallbackTimestamp);
		}
		return commitDescriptor;
	}

	/** Shortcut for parsing a list of commit descriptor strings and resolving them to concrete commits */
	protected List<CommitDescriptor> parseCommits(List<String> commits) throws StorageException {
		// Input order is preserved and an empty list yields an empty result. The first commit that
		// fails to parse or resolve throws, and no partial list is returned.
		List<CommitDescriptor> commitDescriptors = new ArrayList<>(commits.size());
		for (String commit : commits) {
			commitDescriptors.add(parseCommit(commit));
		}
		return commitDescriptors;
	}

	/** Opens the project's {@link CommitDescriptorIndex} */
	protected CommitDescriptorIndex openCommitDescriptorIndex() throws StorageException {
		return openProjectIndex(CommitDescriptorIndex.class, null);
	}

	/**
	 * Resolves the direct parent of the given {@link CommitDescriptor} to its corresponding {@link CommitDescriptor}.
	 */
	protected CommitDescriptor resolveParent(CommitDescriptor commitDescriptor) throws StorageException {
		return UnresolvedCommitDescriptorUtils.resolveParent(commitDescriptor, openCommitDescriptorIndex());
	}

	/** Returns the list of projects visible for the current user (without alias resolution) */
	protected List<String> getVisibleProjectsWithoutAliasResolution() throws StorageException {
		// Of the three flags passed to getVisibleProjects, only the first differs between this
		// method and the next one.
		return getPermissions().getVisibleProjects(false, false, false);
	}

	/** Returns the list of projects visible for the current user (with alias resolution) */
	protected List<String> getVisibleProjectsWithAliasResolution() throws StorageException {
		return getPermissions().getVisibleProjects(true, false, false);
	}

	/** Utility method for creating a redirect URI from the given location and prefix. */
	protected static URI createRedirectUri(String redirectLocation, String prefix) {
		// URI.create throws IllegalArgumentException if the computed location is not a valid URI.
		return URI.create(HttpRequestUtils.getRedirectLocation(redirectLocation, prefix));
	}

}
