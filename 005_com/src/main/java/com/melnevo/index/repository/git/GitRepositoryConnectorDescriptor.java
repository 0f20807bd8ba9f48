package com.melnevo.index.repository.git;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorDescriptorBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;

/**
 * Describes and validates a Git connector and turns its exposed fields into block parameters for
 * GitRepositoryConnector.
 */
public class GitRepositoryConnectorDescriptor extends
		AccountBasedRepositoryConnectorDescriptorBase {

	/**
	 * The ref prefix for local branches; branch "main" is matched against "refs/heads/main".
	 */
	private static final String REFERENCE_HEAD_PREFIX = "refs/heads/";

	/** The default branch name used if none was provided. */
	private static final String DEFAULT_BRANCH_NAME = "master";

	/**
	 * The name of the git remote repository branch. Master is used as default.
	 */
	@AConfigExposed(name = "Branch Name", description = "The name of the git remote repository branch. If not provided, the master branch will be used.")
	private String branchName = DEFAULT_BRANCH_NAME;

	/**
	 * Only expert visibility; copied into the "include-sub-modules.value" block parameter.
	 */
	@AConfigExposed(name = "Include Submodules", description = "Whether to transparently analyze submodules.", visibility = EConfigVisibility.EXPERT)
	private boolean includeSubModules = false;

	/**
	 * Copied into the "sub-module-recursion-depth.value" block parameter.
	 */
	@AConfigExposed(name = "Submodule recursion depth", description = "The maximum recursion depth when analyzing submodules.", visibility = EConfigVisibility.EXPERT)
	private int subModuleRecursionDepth = 10;

	/** The regular expressions of the branches regarded as important when commits are labeled with branches. */
	@AConfigExposed(name = "Important branches", description = "Regular expressions of the branches that take"
			+ " precedence when a commit lies on several branches.", visibility = EConfigVisibility.EXPERT)
	public final List<String> importantBranchPatterns = new ArrayList<>();

	/** The id of the SSH private key (server option) used to access the repository, or null. */
	@AConfigExposed(name = "SSH private key", description = "The id of the SSH private key used to access the"
			+ " repository.", visibility = EConfigVisibility.EXPERT)
	private String privateKeyId;

	/**
	 * Public entry point; the delegation chain ends with doAutoExpose set to true.
	 */
	public GitRepositoryConnectorDescriptor() {
		this("Git", "http://git-scm.com/",
				"Reads files from a Git repository. This automatically clones remote repositories. When using "
						+ "with a local repository, a bare repository should be used.");
	}

	/** Constructor. */
	private GitRepositoryConnectorDescriptor(String name, String shortDescription, String description) {
		this(name, shortDescription, description, true);
	}

	/**
	 * Subclasses should use this constructor, setting doAutoExpose to false and
	 * only call {@link #autoExpose()} in their constructor when they want their
	 * fields to be exposed. The exposure takes place after the initialization
	 * of this class, but before the exposition of the subclasses fields. Hence
	 * the values of the subclass's fields would be lost if subclass fields were
	 * exposed in an abstract superclass.
	 */
	protected GitRepositoryConnectorDescriptor(String name, String shortDescription, String description,
			boolean doAutoExpose) {
		super(name, shortDescription, description, null, null);

		// exclude branches prefixed by "_anon"
		branchExcludePatterns.add("_anon.*");

		// When false, exposing is left to the subclass constructor, after its own fields are
		// initialized.
		if (doAutoExpose) {
			autoExpose();
		}
	}

	/** Creates a new GitRepositoryConnectorDescriptor. */
	public GitRepositoryConnectorDescriptor(AccountCredentials accountIdentifier,
			String branchName) {
		// The assignments run after this() completes and replace the defaults. branchName may be
		// null or empty here; setCommonParameters then falls back to "master".
		this();
		this.accountIdentifier = accountIdentifier;
		this.branchName = branchName;
	}

	/**
	 * Creates a new GitRepositoryConnectorDescriptor.
	 */
	public GitRepositoryConnectorDescriptor(AccountCredentials accountIdentifier,
			String branchName, String startRevision, String endRevision) {
		this(accountIdentifier, branchName);
		this.startRevision = startRevision;
		this.endRevision = endRevision;
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		
		// An empty URL fails before any of the base configuration runs.
		checkNotEmpty(url, "URL");
		
		super.configureProject(proxy);
	}
	
	/** {@inheritDoc} */
	@Override
	protected void createIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		super.createIndexes(proxy);

		// The name "repositoryIdentifier-git-repository-infos", e.g. "repo1-git-repository-infos",
		// must stay identical to the target of renameIndex in setCommonParameters.
		proxy.createProjectIndex(
				GitRepositoryInfoIndex.class,
				repositoryIdentifier + "-" + "git-repository-infos");
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger)
			throws ProjectConfigurationException {

		// Each key is "parameter.attribute" of an ASolmeRioFieldParameter on GitRepositoryConnector,
		// so renaming either side breaks the mapping.
		trigger.addBlockParameter("repository.url", this.url);
		trigger.addBlockParameter("suffix.url-suffix", this.pathSuffix);

		String projectId = getProjectId();
		trigger.addBlockParameter("project-id.value", projectId);

		// Both null and empty fall back to "master".
		String finalBranchName = branchName;
		if (StringUtils.isEmpty(branchName)) {
			finalBranchName = DEFAULT_BRANCH_NAME;
		}
		trigger.addBlockParameter("git-repository.branch", finalBranchName);

		trigger.addBlockParameter("include-sub-modules.value", Boolean.toString(this.includeSubModules));

		trigger.addBlockParameter("sub-module-recursion-depth.value", Integer.toString(this.subModuleRecursionDepth));

		trigger.addBlockParameters(GitRepositoryConnectorParameterStep.IMPORTANT_BRANCH_PATTERN_PARAMETER + ".value",
				importantBranchPatterns);
		if (privateKeyId != null) {
			trigger.addBlockParameter(GitRepositoryConnectorParameterStep.GIT_SSH_PRIVATE_KEY_PARAMETER + ".value",
					privateKeyId);
		}

		// Points the block's "git-repository-infos" index at the per-repository index created in
		// createIndexes.
		trigger.renameIndex("git-repository-infos", repositoryIdentifier + "-" + "git-repository-infos");

		super.setCommonParameters(trigger);
	}

	/** Returns whether sub-modules are analyzed. */
	public boolean isIncludeSubModules() {
		return includeSubModules;
	}

	/** Returns the maximum recursion depth when analyzing sub-modules. */
	public int getSubModuleRecursionDepth() {
		return subModuleRecursionDepth;
	}

	/** Returns the id of the SSH private key used to access the repository, or null. */
	public String getPrivateKeyId() {
		return privateKeyId;
	}

	/** {@inheritDoc} */
	protected String getChangeRetrieverBlockName() {
		return GitChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	protected String getContentUpdaterBlockName() {
		return GitContentUpdater.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		validateUrl();
		try {
			EGitProtocol gitProtocol = GitUtils.getProtocolFromUrl(url);
			switch (gitProtocol) {
			case FILE:
				validateLocalRepository();
				break;
			case HTTP:
				// HTTP passes true as createLocalDummy and HTTPS passes false.
				validateRemoteRepository(true);
				break;
			case HTTPS:
				validateRemoteRepository(false);
				break;
			default:
				CCSMAssert.fail("Unsupported protocol!");
			}
		} catch (Exception e) {
			// Every failure is wrapped, including a missing branch or a failed remote listing.
			throw new ConnectorValidationException(e);
		}
	}

	private void validateLocalRepository() throws RepositoryException, MalformedURLException {
		Repository repository = GitUtils.getExistingRepository(new URL(url).getPath());
		try {
			validateGitBranchReferenceExist(branchName, repository.getAllRefs().values());
		} finally {
			repository.close();
		}
	}

	/**
	 * Only revisions that GitUtils recognizes as commit hashes are accepted.
	 */
	protected boolean validateRevision(String revision) {
		return GitUtils.isCommitHash(revision);
	}

	private void validateRemoteRepository(boolean createLocalDummy) throws Exception {
		// try-with-resources closes the proxy even when the listing fails.
		try (LsRemoteGitProxy proxy = new LsRemoteGitProxy(repositoryIdentifier, createLocalDummy)) {
			validateRemoteRepository(url, proxy);
		}
	}

	/**
	 * Lists the heads of the remote repository and checks that the configured
	 * branch is among them.
	 */
	protected void validateRemoteRepository(String url, LsRemoteGitProxy proxy)
			throws GitAPIException, InvalidRemoteException, TransportException,
			IOException, MalformedURLException,
			RepositoryException, URISyntaxException, ConnectorValidationException {
		LsRemoteCommand lsRemote = proxy.lsRemote();
		// Uses this descriptor's username and password fields.
		lsRemote = lsRemote.setCredentialsProvider(GitUtils
				.createCredentialsProvider(username, password));
		// Parsing the URL throws MalformedURLException for malformed input before any network
		// call.
		URL remoteUrl = new URL(url);
		lsRemote = lsRemote.setRemote(remoteUrl.toExternalForm());
		// Only branch heads are listed, so tags never match a "refs/heads/" name.
		lsRemote.setHeads(true);
		Collection<Ref> headReferences = lsRemote.call();

		validateGitBranchReferenceExist(branchName, headReferences);
	}

	private void validateGitBranchReferenceExist(String branchName, Collection<Ref> headReferences)
			throws RepositoryException {
		// Rejects null and empty names, so "master" is not assumed here.
		if (StringUtils.isEmpty(branchName)) {
			throw new RepositoryException("Main branch name may not be empty!");
		}

		// An exact, case-sensitive match on the full ref name.
		String referenceHeadBranch = REFERENCE_HEAD_PREFIX + branchName;
		for (Ref headReference : headReferences) {
			if (headReference.getName().equals(referenceHeadBranch)) {
				return;
			}
		}

		throw new RepositoryException(
				String.format("The branch '%s' does not exists in the repository '%s'", branchName, url));
	}

	private void validateUrl() throws ConnectorValidationException {
		if (StringUtils.isEmpty(url)) {
			throw new ConnectorValidationException("Please enter a valid URL!");
		}

		if (!isValidProtocol(url)) {
			// without a known protocol, the url is treated as a local path
			boolean isLocalPath = new File(url).exists();
			if (!isLocalPath) {
				throw new ConnectorValidationException(
						"URL must be an absolute path or start with file:// or http:// or https://");
			}
			url = "file://" + url;
		} else if (isEmptyUrl(url)) {
			throw new ConnectorValidationException(
					String.format("No path given after '%1$s'! Format: %1$s//<PATH TO GIT REPOSITORY>", url));
		}
	}

	/**
	 * Compiles the given regular expressions for the branches regarded as important. A null collection yields an
	 * empty list.
	 *
	 * @throws ConnectorValidationException
	 *             if one of the expressions is not a valid regular expression.
	 */
	public static PatternList compileImportantBranchPatterns(Collection<String> importantBranchPatterns)
			throws ConnectorValidationException {
		PatternList patterns = new PatternList();
		if (importantBranchPatterns == null) {
			return patterns;
		}
		for (String importantBranchPattern : importantBranchPatterns) {
			try {
				patterns.add(Pattern.compile(importantBranchPattern));
			} catch (PatternSyntaxException e) {
				throw new ConnectorValidationException(
						"Invalid pattern for important branches: " + importantBranchPattern, e);
			}
		}
		return patterns;
	}

	private static boolean isEmptyUrl(String repositoryUrl) {
		EGitProtocol[] protocols = EGitProtocol.values();
		for (EGitProtocol gitProtocol : protocols) {
			String urlPrefix = gitProtocol.name().toLowerCase() + "://";
			if (urlPrefix.equals(repositoryUrl.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	private static boolean isValidProtocol(String repositoryUrl) {
		EGitProtocol protocol = GitUtils.getProtocolFromUrl(repositoryUrl);
		return protocol != null;
	}
}
