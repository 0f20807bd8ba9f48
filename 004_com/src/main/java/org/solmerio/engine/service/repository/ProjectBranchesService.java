/*
 * Serves a project's branch list for a GET request after a read-permission check, reading the
 * repository status from the project's change index. getBranchesInfo takes the default branch name
 * from that status, removes precommit branches that belong to other users, sorts the rest with a
 * numbers-aware comparator and registers a display alias for the caller's own precommit branch. It
 * is public and static and takes the username and index as arguments, so it reads no request
 * state.
 */
package org.solmerio.engine.service.repository;

import java.util.Set;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;

/**
 * List of branches in a project
 */
@ASolmeRioService(id = "branches", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Java type BranchesInfo", description = "Returns the branches of the given project.")
public class ProjectBranchesService extends SolmeRioServiceBase {

	/** Displayed name of the precommit branch of the current user. */
	private static final String PRECOMMIT_BRANCH_ALIAS = "My precommit branch";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Read access is checked before the method check and before any index is opened, so a
		// caller without access gets the permission failure first.
		getPermissions().checkReadCurrentProject();
		query.checkMethod(EHttpMethod.GET);

		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = openProjectIndex(ProjectRepositoryChangeIndex.class,
				null);

		// Precommit branches of other users are filtered out.
		return serializeObjectToHttp(getBranchesInfo(getUser().getUsername(), projectRepositoryChangeIndex), query);
	}

	/**
	 * Retrieves all branch names from the latest available revisions, adds an alias for the precommit branch and sorts
	 * the names.
	 */
	public static BranchesInfo getBranchesInfo(String currentUser,
			ProjectRepositoryChangeIndex projectRepositoryChangeIndex) throws StorageException {
		ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex
				.getRepositoryStatus();
		BranchesInfo branchesInfo = new BranchesInfo(repositoryStatus.getDefaultBranchName(), CollectionUtils.sort(
				filterPrecommitBranches(repositoryStatus.getBranchNames(), currentUser),
				NumbersAwareStringComparator.INSTANCE));
		// The alias is registered unconditionally, even when the user's precommit branch is not
		// among the listed names.
		branchesInfo.addBranchAlias(PreCommitUtils.createPrecommitBranchName(currentUser), PRECOMMIT_BRANCH_ALIAS);
		return branchesInfo;
	}

	/** Filters out precommit branches of other users */
	private static Set<String> filterPrecommitBranches(Set<String> branches, String currentUser) {
		// Returns a new set; the branch set from the repository status is only read.
		return CollectionUtils.filterToSet(branches, branch -> {
			if (PreCommitUtils.isPrecommitBranch(branch)) {
				// A precommit branch survives only if it equals exactly the name built for the
				// current user, so each caller sees at most their own.
				return branch.equals(PreCommitUtils.createPrecommitBranchName(currentUser));
			}
			// Every branch that is not a precommit branch is kept.
			return true;
		});
	}
}
