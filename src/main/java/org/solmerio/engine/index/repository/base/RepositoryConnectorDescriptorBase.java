package org.solmerio.engine.index.repository.base;

import org.solmerio.engine.commons.StringTransformation;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of the descriptors of repository connectors: besides the settings of the connector type, each
 * repository has a default branch and an optional renaming of its branches, and keeps its commits in a commit tree.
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

	/** Constructor for a connector type of the given name. */
	protected RepositoryConnectorDescriptorBase(String name) {
		super(name);
	}

	/** Returns the name of the default branch. */
	public String getDefaultBranchName() {
		return defaultBranchName;
	}

	/** Returns the transformation renaming the branches (without rules if none are configured). */
	public StringTransformation getBranchTransformation() {
		PairList<String, String> rules = new PairList<>();
		if (branchTransformation != null) {
			for (String line : branchTransformation.split("\\R")) {
				int separatorIndex = line.indexOf(TRANSFORMATION_SEPARATOR);
				if (separatorIndex < 0) {
					continue;
				}
				rules.add(line.substring(0, separatorIndex).trim(),
						line.substring(separatorIndex + TRANSFORMATION_SEPARATOR.length()).trim());
			}
		}
		return new StringTransformation(rules);
	}

	/** Returns the name of the commit tree index of the repository. */
	public String getCommitTreeName() {
		return CommitTreeIndex.getIndexNameForRepository(getIdentifier());
	}
}
