package org.solmerio.engine.index.repository.base;

import com.melnevo.index.code_ownership.CodeOwnershipSynchronizer;

import java.util.Arrays;

import org.solmerio.engine.commons.StringTransformation;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of the descriptors of repository connectors: besides the settings of the connector type, each
 * repository has an identifier, a default branch, an optional renaming of its branches and the patterns of its
 * analyzed files, and keeps its commits in a commit tree. Configuring a project creates the commit tree and the
 * triggers of the connector's change retriever (which fills the commit tree) and content updater.
 */
public abstract class RepositoryConnectorDescriptorBase extends ConnectorDescriptorBase {

	/** Separates regular expression and replacement in a line of the branch transformation. */
	private static final String TRANSFORMATION_SEPARATOR = "->";

	/** The name of the default branch. */
	@AConfigExposed(name = "Default branch name", description = "The name of the default branch of the repository.")
	protected String defaultBranchName = "master";

	/**
	 * The renaming of branches: one rule per line, a regular expression, "->" and the replacement. The rules are
	 * applied in order.
	 */
	@AConfigExposed(name = "Branch transformation", description = "Renames branches: one rule per line, a regular"
			+ " expression, '->' and the replacement (e.g. 'release/(.*) -> $1').", multilineText = true)
	protected String branchTransformation = "";

	/** The identifier of the repository, unique within the project. */
	@AConfigExposed(name = ConnectorConfiguration.IDENTIFIER_OPTION, description = "The identifier of the repository,"
			+ " unique within the project.")
	protected String repositoryIdentifier;

	/** The Ant patterns of the analyzed files, separated by commas or line breaks. */
	@AConfigExposed(name = "Included file names", description = "Ant patterns of the analyzed files, separated by"
			+ " commas or line breaks.", multilineText = true)
	protected String includePatterns = "**";

	/** The Ant patterns of the files not analyzed, separated by commas or line breaks. */
	@AConfigExposed(name = "Excluded file names", description = "Ant patterns of the files not analyzed, separated by"
			+ " commas or line breaks.", multilineText = true)
	protected String excludePatterns = "";

	/** The report format of the report files in the repository: one rule per line, an Ant pattern, "->" and format. */
	@AConfigExposed(name = "Analysis report mapping", description = "The report format of the report files: one rule"
			+ " per line, an Ant pattern, '->' and the format (e.g. '**.sci -> SAP_CODE_INSPECTOR').", multilineText = true)
	protected String analysisReportMapping = "";

	/** Constructor for a connector type of the given name. */
	protected RepositoryConnectorDescriptorBase(String name) {
		super(name);
	}

	/** Returns the identifier of the repository, unique within the project. */
	public String getRepositoryIdentifier() {
		return repositoryIdentifier;
	}

	/** Returns the name of the default branch. */
	public String getDefaultBranchName() {
		return defaultBranchName;
	}

	/** Returns the transformation renaming the branches (without rules if none are configured). */
	public StringTransformation getBranchTransformation() {
		return new StringTransformation(parseRules(branchTransformation));
	}

	/** Returns the rules (the text before and after "->") of the lines of the given text. */
	private static PairList<String, String> parseRules(String text) {
		PairList<String, String> rules = new PairList<>();
		if (text != null) {
			for (String line : text.split("\\R")) {
				int separatorIndex = line.indexOf(TRANSFORMATION_SEPARATOR);
				if (separatorIndex < 0) {
					continue;
				}
				rules.add(line.substring(0, separatorIndex).trim(),
						line.substring(separatorIndex + TRANSFORMATION_SEPARATOR.length()).trim());
			}
		}
		return rules;
	}

	/** Creates the commit tree and the triggers of the change retriever and the content updater. */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		checkNotEmpty(repositoryIdentifier, ConnectorConfiguration.IDENTIFIER_OPTION);
		createIndexes(proxy);
		for (String blockName : Arrays.asList(getChangeRetrieverBlockName(), getContentUpdaterBlockName())) {
			TriggerBuilder trigger;
			try {
				trigger = new TriggerBuilder(Class.forName(blockName), ETriggerConcurrency.PARALLEL);
			} catch (ClassNotFoundException e) {
				throw new ProjectConfigurationException("Unknown block " + blockName, e);
			}
			setCommonParameters(trigger);
			proxy.createTrigger(trigger);
		}
		// The owners of the files follow from the repository's log.
		if (!proxy.isTriggerAlreadyCreated(CodeOwnershipSynchronizer.class.getSimpleName())) {
			TriggerBuilder ownership = new TriggerBuilder(CodeOwnershipSynchronizer.class, ETriggerConcurrency.PARALLEL);
			ownership.renameIndex("repository-log-file", RepositoryLogFileIndex.INDEX_NAME);
			proxy.createTrigger(ownership);
		}
	}

	/** Returns the class name of the processor that retrieves the commits of the repository. */
	protected abstract String getChangeRetrieverBlockName();

	/** Returns the class name of the processor that stores the contents of the repository. */
	protected abstract String getContentUpdaterBlockName();

	/** Creates the project indexes of the repository: its commit tree. */
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(CommitTreeIndex.class, getCommitTreeName());
	}

	/** Sets the parameters that the change retriever and the content updater share. */
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		trigger.addBlockParameter("connection.identifier", repositoryIdentifier);
		trigger.addBlockParameter("default-branch.name", defaultBranchName);
		setCodePatterns(trigger);
		trigger.renameIndex(CommitTreeIndex.INDEX_NAME, getCommitTreeName());
		parseRules(analysisReportMapping).forEach((pattern, format) -> {
			trigger.addBlockParameter("report-mapping", "pattern", pattern);
			trigger.addBlockParameter("report-mapping", "format", format);
		});
	}

	/** Sets the code include and exclude patterns, by which the repository includes files in the content. */
	public void setCodePatterns(TriggerBuilder trigger) {
		trigger.addBlockParameters("code-include.pattern", Arrays.asList(includePatterns.trim().split("[,\\s]+")));
		if (!excludePatterns.isBlank()) {
			trigger.addBlockParameters("code-exclude.pattern", Arrays.asList(excludePatterns.trim().split("[,\\s]+")));
		}
	}

	/**
	 * Fails if the value of the option with the given name is null or empty.
	 *
	 * @throws ProjectConfigurationException
	 *             if the value is empty
	 */
	protected static void checkNotEmpty(String value, String optionName) throws ProjectConfigurationException {
		if (value == null || value.isEmpty()) {
			throw new ProjectConfigurationException("The option '" + optionName + "' must not be empty.");
		}
	}

	/** Returns the name of the commit tree index of the repository. */
	public String getCommitTreeName() {
		return CommitTreeIndex.getIndexNameForRepository(getIdentifier());
	}
}
