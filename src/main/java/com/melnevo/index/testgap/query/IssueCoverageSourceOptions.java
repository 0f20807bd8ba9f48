package com.melnevo.index.testgap.query;

import java.util.List;

import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

/**
 * The coverage sources of a Test Gap query for issues: the coverage partitions (or all partitions), the
 * cross-annotation projects, whether only the changed methods of an issue (churn) are assessed, and optionally the
 * commit up to which tests count. Issue queries always assess the tests of changes, never mere execution.
 */
@ExportToJavaScript
public class IssueCoverageSourceOptions extends CoverageSourceOptionsBase {

	/** Property for the churn parameter. */
	private static final String CHURN_PROPERTY = "churn";

	/** Property for the end commit parameter. */
	private static final String END_COMMIT_PROPERTY = "t";

	/** Whether only the changed methods of an issue are assessed. */
	@QueryParam(CHURN_PROPERTY)
	@JsonProperty(CHURN_PROPERTY)
	@Parameter(description = "If this is true, only the methods changed for the issue are assessed.")
	private boolean churn = true;

	/**
	 * The commit (in service call format) up to which tests count, or <code>null</code> for the latest commit of the
	 * default branch.
	 */
	@QueryParam(END_COMMIT_PROPERTY)
	@JsonProperty(END_COMMIT_PROPERTY)
	@Parameter(description = "The commit up to which tests are considered. Defaults to the latest commit.")
	private String endCommit;

	/** Empty constructor for serialization and parameter binding. */
	public IssueCoverageSourceOptions() {
		super();
	}

	/** Constructor. */
	public IssueCoverageSourceOptions(List<String> crossAnnotationProjectPatterns, List<String> partitions,
			boolean useAllPartitions, boolean churn, String endCommit) {
		super(crossAnnotationProjectPatterns, partitions, useAllPartitions);
		this.churn = churn;
		this.endCommit = endCommit;
	}

	/** Returns the commit up to which tests count, or <code>null</code> for the latest commit. */
	public CommitDescriptor getEndCommit() {
		if (endCommit == null || endCommit.isEmpty()) {
			return null;
		}
		return CommitDescriptor.fromStringRepresentation(endCommit);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isExecutionOnly() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isChurn() {
		return churn;
	}
}
