package org.solmerio.engine.index.repository.base;

import java.util.Collection;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.core.annotations.StepParameter;

/**
 * The parameters that all repository connectors share (connection identifier, default branch, code, test code and
 * branch patterns, start and end revision), set from the step configuration or with the
 * {@link #builder(String, String)}.
 */
public class RepositoryConnectorBaseParameterStep {

	/** The project the repository belongs to. */
	@StepParameter(value = "project-id", optional = true)
	private String projectId;

	/** A unique identifier of the connection. */
	@StepParameter("connection-identifier")
	private String connectionIdentifier;

	/** The name of the default branch. */
	@StepParameter("default-branch")
	private String defaultBranchName;

	/** Whether branch support is enabled. */
	@StepParameter(value = "branching-enabled", optional = true)
	private boolean branchingEnabled = false;

	/** The start date or revision, or {@code null}. */
	@StepParameter(value = "start-revision", optional = true)
	private String startDateOrRevision;

	/** The end date or revision, or {@code null}. */
	@StepParameter(value = "end-revision", optional = true)
	private String endDateOrRevision;

	/** The include and exclude patterns of the branches. */
	private IncludeExcludeRegexSupport branchPatternSupport = new IncludeExcludeRegexSupport();

	/** The include and exclude patterns of the analyzed files. */
	private IncludeExcludeAntPatternSupport codePatternSupport = new IncludeExcludeAntPatternSupport();

	/** The include and exclude patterns of the test code files. */
	private IncludeExcludeAntPatternSupport testCodePatternSupport = new IncludeExcludeAntPatternSupport();

	/** Returns a builder for parameters with the given connection identifier and default branch. */
	public static RepositoryConnectorBaseParameterStepBuilder builder(String connectionIdentifier,
			String defaultBranchName) {
		return new RepositoryConnectorBaseParameterStepBuilder(connectionIdentifier, defaultBranchName);
	}

	/** Returns the project the repository belongs to. */
	public String getProjectId() {
		return projectId;
	}

	/** Returns the unique identifier of the connection. */
	public String getConnectionIdentifier() {
		return connectionIdentifier;
	}

	/** Returns the name of the default branch. */
	public String getDefaultBranchName() {
		return defaultBranchName;
	}

	/** Returns whether branch support is enabled. */
	public boolean isBranchingEnabled() {
		return branchingEnabled;
	}

	/** Returns the include and exclude patterns of the branches. */
	public IncludeExcludeRegexSupport getBranchPatternSupport() {
		return branchPatternSupport;
	}

	/** Returns the include and exclude patterns of the analyzed files. */
	public IncludeExcludeAntPatternSupport getCodePatternSupport() {
		return codePatternSupport;
	}

	/** Returns the include and exclude patterns of the test code files. */
	public IncludeExcludeAntPatternSupport getTestCodePatternSupport() {
		return testCodePatternSupport;
	}

	/** Returns the start date or revision, or {@code null}. */
	public String getStartDateOrRevision() {
		return startDateOrRevision;
	}

	/** Returns the end date or revision, or {@code null}. */
	public String getEndDateOrRevision() {
		return endDateOrRevision;
	}

	/** Builder of {@link RepositoryConnectorBaseParameterStep}. */
	public static class RepositoryConnectorBaseParameterStepBuilder {

		/** The parameters being built. */
		private final RepositoryConnectorBaseParameterStep parameters = new RepositoryConnectorBaseParameterStep();

		/** Constructor. */
		private RepositoryConnectorBaseParameterStepBuilder(String connectionIdentifier, String defaultBranchName) {
			parameters.connectionIdentifier = connectionIdentifier;
			parameters.defaultBranchName = defaultBranchName;
		}

		/** Uses the given branch include and exclude patterns. */
		public RepositoryConnectorBaseParameterStepBuilder withBranchPattern(
				IncludeExcludeRegexSupport branchPatternSupport) {
			parameters.branchPatternSupport = branchPatternSupport;
			return this;
		}

		/** Adds the given branch include and exclude patterns (regular expressions). */
		public RepositoryConnectorBaseParameterStepBuilder withBranchPattern(Collection<String> includePatterns,
				Collection<String> excludePatterns) {
			includePatterns.forEach(parameters.branchPatternSupport::addIncludePattern);
			excludePatterns.forEach(parameters.branchPatternSupport::addExcludePattern);
			return this;
		}

		/** Uses the given include and exclude patterns of the analyzed files and of the test code files. */
		public RepositoryConnectorBaseParameterStepBuilder withCodePatterns(
				IncludeExcludeAntPatternSupport codePatternSupport,
				IncludeExcludeAntPatternSupport testCodePatternSupport) {
			parameters.codePatternSupport = codePatternSupport;
			parameters.testCodePatternSupport = testCodePatternSupport;
			return this;
		}

		/** Sets the project the repository belongs to. */
		public RepositoryConnectorBaseParameterStepBuilder withProjectId(String projectId) {
			parameters.projectId = projectId;
			return this;
		}

		/** Sets whether branch support is enabled. */
		public RepositoryConnectorBaseParameterStepBuilder withBranchingEnabled(boolean branchingEnabled) {
			parameters.branchingEnabled = branchingEnabled;
			return this;
		}

		/** Sets the start date or revision. */
		public RepositoryConnectorBaseParameterStepBuilder withStartRevision(String startDateOrRevision) {
			parameters.startDateOrRevision = startDateOrRevision;
			return this;
		}

		/** Sets the end date or revision. */
		public RepositoryConnectorBaseParameterStepBuilder withEndRevision(String endDateOrRevision) {
			parameters.endDateOrRevision = endDateOrRevision;
			return this;
		}

		/** Returns the built parameters. */
		public RepositoryConnectorBaseParameterStep build() {
			return parameters;
		}
	}
}
