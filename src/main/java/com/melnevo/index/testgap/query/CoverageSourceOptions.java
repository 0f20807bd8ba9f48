package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * The coverage sources and assessment mode of a Test Gap query: the coverage
 * partitions (or all partitions), the cross-annotation projects, and whether
 * only method execution or also churn is assessed.
 */
@ExportToJavaScript
public class CoverageSourceOptions extends CoverageSourceOptionsBase {

	/** Parameter name for assessing only the execution of methods. */
	public static final String EXECUTION_ONLY_PARAMETER_NAME = "executionOnly";

	/** Parameter name for assessing coverage of changed methods (churn). */
	public static final String CHURN_PARAMETER_NAME = "churn";

	/** Parameter name of the (multi-valued) cross-annotation project patterns. */
	public static final String CROSS_ANNOTATION_PROJECT_PARAMETER_NAME = "project";

	/** Whether only the execution of methods is assessed, disregarding code changes. */
	@JsonProperty(EXECUTION_ONLY_PARAMETER_NAME)
	private boolean executionOnly;

	/** Whether coverage of changed methods (churn) is assessed. */
	@JsonProperty(CHURN_PARAMETER_NAME)
	private boolean churn;

	/** Empty constructor for serialization. */
	protected CoverageSourceOptions() {
		super();
	}

	/**
	 * Constructor.
	 *
	 * @param crossAnnotationProjectPatterns patterns of further projects to take
	 *                                       coverage from
	 * @param partitions                     the selected coverage partitions
	 * @param useAllPartitions               whether all partitions are used
	 *                                       instead of the selected ones
	 * @param executionOnly                  whether only method execution is
	 *                                       assessed
	 * @param churn                          whether coverage of changed methods
	 *                                       is assessed
	 */
	public CoverageSourceOptions(List<String> crossAnnotationProjectPatterns, List<String> partitions,
			boolean useAllPartitions, boolean executionOnly, boolean churn) {
		super(crossAnnotationProjectPatterns, partitions, useAllPartitions);
		this.executionOnly = executionOnly;
		this.churn = churn;
	}

	/**
	 * Creates the options from the query parameters {@value #PARTITIONS_PARAMETER_NAME},
	 * {@value #ALL_PARTITIONS_PARAMETER_NAME},
	 * {@value #CROSS_ANNOTATION_PROJECT_PARAMETER_NAME},
	 * {@value #EXECUTION_ONLY_PARAMETER_NAME} and {@value #CHURN_PARAMETER_NAME}.
	 */
	public static CoverageSourceOptions createFromHttpQuery(HttpQuery query) {
		return new CoverageSourceOptions(query.getMultiParameterAsStringList(CROSS_ANNOTATION_PROJECT_PARAMETER_NAME),
				query.getMultiParameterAsStringList(PARTITIONS_PARAMETER_NAME),
				query.getBooleanParameter(ALL_PARTITIONS_PARAMETER_NAME),
				query.getBooleanParameter(EXECUTION_ONLY_PARAMETER_NAME), query.getBooleanParameter(CHURN_PARAMETER_NAME));
	}

	/** {@inheritDoc} */
	@Override
	public boolean isExecutionOnly() {
		return executionOnly;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isChurn() {
		return churn;
	}
}
