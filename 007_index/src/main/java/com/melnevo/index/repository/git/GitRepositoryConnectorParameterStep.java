package com.melnevo.index.repository.git;

import com.melnevo.core.authenticate.index.AccessTokenIndex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.option.RepositoryCloneOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A parameter step for the {@link GitRepositoryConnector} that is not subclassed from
 * {@link org.solmerio.engine.index.repository.base.RepositoryConnectorBaseParameterStep}
 */
public class GitRepositoryConnectorParameterStep {

	/** Parameter name */
	public static final String INCLUDE_SUB_MODULES_PARAMETER = "include-sub-modules";

	/** Parameter name */
	public static final String SUB_MODULE_RECURSION_DEPTH_PARAMETER = "sub-module-recursion-depth";

	/** Parameter name */
	public static final String GIT_SSH_PRIVATE_KEY_PARAMETER = "git-ssh-private-key";

	/** Parameter name */
	public static final String IMPORTANT_BRANCH_PATTERN_PARAMETER = "important-branch-pattern";

	/** Server option index */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	/**
	 * The builder does not assign this field, so on a builder-made instance it stays null and
	 * getProjectIndex returns null.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectIndex projectIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private AccessTokenIndex accessTokenIndex;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "git-repository-infos")
	private GitRepositoryInfoIndex gitInfoIndex;

	/** Pending rollback index */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	private PostponedRollbackIndex postponedRollbackIndex;

	/** Branching layer of the branch pointer index. */
	@BranchingLayerAccess(value = GitBranchPointerIndex.class, indexName = "git-branch-pointers")
	private IBranchingLayer branchPointerIndexBranchingLayer;

	/**
	 * Should we include sub modules wherever we find them in the Git repository (and not only the top-level
	 * directory)?
	 */
	@StepParameter(value = INCLUDE_SUB_MODULES_PARAMETER, optional = true)
	private boolean includeSubModules = false;

	/**
	 * How many sub-module recursions should we allow?
	 */
	@StepParameter(value = SUB_MODULE_RECURSION_DEPTH_PARAMETER, optional = true)
	private int subModuleRecursionDepth = 10;

	/**
	 * The optional private key the git repository at this location is operated with.
	 */
	@StepParameter(value = GIT_SSH_PRIVATE_KEY_PARAMETER, optional = true)
	private @Nullable String sshKeyIdentifier;

	/**
	 * The list of patterns for branches we regard as important.
	 */
	@StepParameter(value = IMPORTANT_BRANCH_PATTERN_PARAMETER, optional = true)
	private List<String> importantBranchPatterns = new ArrayList<>();

	/**
	 * The directory to clone the repository to.
	 */
	private Path cloneDirectory;

	/** Returns the compiled patterns for important branches */
	public PatternList getImportantBranchPatterns() throws RepositoryException {
		// The patterns are compiled again on every call, and a validation failure is rethrown as a
		// RepositoryException so callers deal with a single exception type.
		try {
			return GitRepositoryConnectorDescriptor.compileImportantBranchPatterns(importantBranchPatterns);
		} catch (ConnectorValidationException e) {
			throw new RepositoryException(e);
		}
	}

	/** Open the branch pointer index of this repository */
	protected GitBranchPointerIndex openBranchPointerIndex() throws RepositoryException {
		try {
			// The layer name is passed as it stands; reads see the head and writes are stamped
			// with the current time.
			String layerName = "d";
			HistoryAccessOption option = HistoryAccessOption.readHeadWriteTimestamp(layerName,
					System.currentTimeMillis());
			// Each call opens a new store with a fresh write timestamp, so two calls a few
			// milliseconds apart stamp their writes differently.
			return new GitBranchPointerIndex(branchPointerIndexBranchingLayer.openStore(option));
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** Returns the directory repositories are cloned to */
	public Path getRepositoryCloneDirectory() throws RepositoryException {
		// A directory set through the builder takes precedence, and the server option is read only
		// when none was set. A successful lookup is cached, while a failed one leaves the field
		// null so the next call tries again.
		if (cloneDirectory == null) {
			try {
				cloneDirectory = RepositoryCloneOption.getRepositoryCloneDirectory(getServerOptionIndex());
			} catch (StorageException e) {
				throw new RepositoryException(
						"No working directory configured. Please configure one under Admin > Settings", e);
			}
		}
		return cloneDirectory;
	}

	/** Returns an aggregating builder for these parameters */
	public static GitRepositoryConnectorBuilder builder(ServerOptionIndex serverOptionIndex,
													   AccessTokenIndex accessTokenIndex, GitRepositoryInfoIndex gitInfoIndex,
													   PostponedRollbackIndex postponedRollbackIndex,
													   IBranchingLayer branchPointerIndexBranchingLayer) {
		// Every mandatory index is taken here, and the optional settings are added through the
		// with-methods.
		return new GitRepositoryConnectorBuilder(serverOptionIndex, accessTokenIndex,
				gitInfoIndex, postponedRollbackIndex, branchPointerIndexBranchingLayer);
	}

	/** Getter */
	public ServerOptionIndex getServerOptionIndex() {
		return serverOptionIndex;
	}

	/** Getter */
	public ProjectIndex getProjectIndex() {
		return projectIndex;
	}

	/** Getter */
	public AccessTokenIndex getAccessTokenIndex() {
		return accessTokenIndex;
	}

	/** Getter */
	public GitRepositoryInfoIndex getGitInfoIndex() {
		return gitInfoIndex;
	}

	/** Getter */
	protected PostponedRollbackIndex getPostponedRollbackIndex() {
		return postponedRollbackIndex;
	}

	/** Getter */
	protected IBranchingLayer getBranchPointerIndexBranchingLayer() {
		return branchPointerIndexBranchingLayer;
	}

	/** Getter */
	protected boolean isIncludeSubModules() {
		return includeSubModules;
	}

	/** Getter */
	protected int getSubModuleRecursionDepth() {
		return subModuleRecursionDepth;
	}

	/** Getter */
	protected @Nullable String getSshKeyIdentifier() {
		return sshKeyIdentifier;
	}

	/**
	 * Builder for these parameters.
	 */
	public static class GitRepositoryConnectorBuilder {

		private final GitRepositoryConnectorParameterStep parameter;

		/**
		 * The constructor is private, so instances come only from the static builder method.
		 */
		private GitRepositoryConnectorBuilder(ServerOptionIndex serverOptionIndex,
				AccessTokenIndex accountIndex, GitRepositoryInfoIndex gitInfoIndex,
				PostponedRollbackIndex postponedRollbackIndex, IBranchingLayer branchPointerIndexBranchingLayer) {
			// The builder writes straight into the fields of a single step instance instead of
			// collecting values and copying them at the end.
			parameter = new GitRepositoryConnectorParameterStep();
			// All five indexes are checked before anything is assigned, so a failed assertion
			// never leaves a half-filled step behind.
			CCSMAssert.isNotNull(serverOptionIndex, "ServerOptionIndex must not be null.");
			CCSMAssert.isNotNull(accountIndex, "AccessTokenIndex must not be null.");
			CCSMAssert.isNotNull(postponedRollbackIndex, "PostponedRollbackIndex must not be null.");
			CCSMAssert.isNotNull(branchPointerIndexBranchingLayer,
					"Index layer for BranchPointerIndex must not be null.");
			CCSMAssert.isNotNull(gitInfoIndex, "Git Info Index must not be null.");
			parameter.serverOptionIndex = serverOptionIndex;
			parameter.accessTokenIndex = accountIndex;
			parameter.gitInfoIndex = gitInfoIndex;
			parameter.postponedRollbackIndex = postponedRollbackIndex;
			parameter.branchPointerIndexBranchingLayer = branchPointerIndexBranchingLayer;

		}

		/** Whether to include sub-modules */
		public GitRepositoryConnectorBuilder withIsIncludeSubModules(boolean isIncludeSubModules) {
			parameter.includeSubModules = isIncludeSubModules;
			return this;
		}

		/** How deep we go into sub-modules */
		public GitRepositoryConnectorBuilder withSubModuleRecursionDepth(int subModuleRecursionDepth) {
			// No range check happens here, and the value is stored exactly as given.
			parameter.subModuleRecursionDepth = subModuleRecursionDepth;
			return this;
		}

		/** Which private key should be used for this repository */
		public GitRepositoryConnectorBuilder withSshKeyIdentifier(String sshKeyIdentifier) {
			// The value may be null, which means no private key; the field is declared nullable.
			parameter.sshKeyIdentifier = sshKeyIdentifier;
			return this;
		}

		/** The working directory where repositories are cloned to */
		public GitRepositoryConnectorBuilder withCloneDirectory(Path cloneDirectory) {
			parameter.cloneDirectory = cloneDirectory;
			return this;
		}

		/** The patterns of branches which we regard particularly important; may only be set once */
		public GitRepositoryConnectorBuilder withImportantBranchPatterns(List<String> importantBranchPatterns) {
			// This check applies only to the builder's own list. Passing an empty list leaves it
			// empty, so a later call still passes the assertion.
			CCSMAssert.isTrue(parameter.importantBranchPatterns.isEmpty(),
					"May only add important branch patterns once.");
			parameter.importantBranchPatterns.addAll(importantBranchPatterns);
			return this;
		}

		/** Returns the finished and configured parameter step */
		public GitRepositoryConnectorParameterStep build() {
			// Returns the same instance on every call, so any builder call made after build still
			// changes the step that was returned.
			return parameter;
		}
	}
}
