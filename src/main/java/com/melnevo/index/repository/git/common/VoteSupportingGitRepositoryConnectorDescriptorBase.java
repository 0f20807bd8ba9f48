package com.melnevo.index.repository.git.common;

import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.run.progress.EAnalysisState;

/**
 * Base descriptor of the Git connectors whose platform Melnevo votes and comments on after the analysis of a commit.
 */
public abstract class VoteSupportingGitRepositoryConnectorDescriptorBase extends GitRepositoryConnectorDescriptor {

	/** The analysis states in which Melnevo votes on commits: only commits analyzed live are voted on. */
	public static final Set<EAnalysisState> VOTING_RELEVANT_STATES = EnumSet.of(EAnalysisState.LIVE_ANALYSIS);

	/** The analysis states in which Melnevo votes on or comments commits. */
	public static final Set<EAnalysisState> VOTING_OR_COMMENTING_RELEVANT_STATES = VOTING_RELEVANT_STATES;

	/** Whether Melnevo votes on the commits of the repository. */
	@AConfigExposed(name = "Enable Voting", visibility = EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false, description = "Whether Melnevo votes on the analyzed commits.")
	protected boolean votingEnabled = false;

	/** Whether votes are cast with detailed line comments for the findings. */
	@AConfigExposed(name = "Enable Detailed Line Comments", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Whether the findings are commented on the lines they were found in.")
	protected boolean detailedLineCommentsEnabled = true;

	/** Whether yellow findings count against a commit in its vote. */
	@AConfigExposed(name = "Ignore Yellow Findings For Votes", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Whether yellow findings are ignored when voting.")
	protected boolean ignoreYellowFindingsForVotesEnabled = false;

	/** Whether yellow findings are left out of the comments. */
	@AConfigExposed(name = "Ignore Yellow Findings For Comments", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Whether yellow findings are not commented.")
	protected boolean ignoreYellowFindingsForCommentsEnabled = false;

	/** The number of added findings up to which each finding is commented on its line. */
	@AConfigExposed(name = "Detailed Line Comments Limit", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The number of added findings up to which each finding is commented on its line.")
	protected int detailedLineCommentsLimit = getLineCommentsLimitDefault();

	/** Constructor for a connector of the given type; subclasses expose their options. */
	protected VoteSupportingGitRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType) {
		super(connectorType.getReadableName(), connectorType.getReadableName(),
				"Reads files from a " + connectorType.getReadableName() + " repository and votes on its commits.",
				false);
	}

	/** Returns the default of the detailed line comments limit: no limit, unless the platform sets one. */
	protected int getLineCommentsLimitDefault() {
		return Integer.MAX_VALUE;
	}
}
