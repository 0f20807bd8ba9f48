package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.MethodLastTestedIndex;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class holds fields and configuration of things that can affect the test
 * gap assessment results.
 */
@ExportToJavaScript
public abstract class CoverageSourceOptionsBase {

	/** Parameter name for using all partitions. */
	public static final String ALL_PARTITIONS_PARAMETER_NAME = "allPartitions";

	/** Parameter name for partitions. */
	public static final String PARTITIONS_PARAMETER_NAME = "partitions";

	/** Property for parameter description of cross-annotation projects. */
	protected static final String CROSS_ANNOTATION_PROJECTS_PROPERTY = "crossAnnotationProjects";

	/** Property for parameter description of partitions. */
	protected static final String PARTITIONS_PROPERTY = PARTITIONS_PARAMETER_NAME;

	/** Property for parameter description of using all partitions. */
	protected static final String USE_ALL_PARTITIONS_PROPERTY = "useAllPartitions";

	/** Whether all available test coverage partitions are considered. */
	@QueryParam(USE_ALL_PARTITIONS_PROPERTY)
	@JsonProperty(USE_ALL_PARTITIONS_PROPERTY)
	@Parameter(description = "If this is true, all available test coverage partitions are considered.", required = true)
	protected boolean useAllPartitions;

	/** The partition to use as test coverage source for the test gap analysis. */
	@QueryParam(PARTITIONS_PROPERTY)
	@JsonProperty(PARTITIONS_PROPERTY)
	@Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider.", required = true)
	protected List<String> partitions;

	/** The cross-annotation projects to include in the analysis. */
	@QueryParam(CROSS_ANNOTATION_PROJECTS_PROPERTY)
	@JsonProperty(CROSS_ANNOTATION_PROJECTS_PROPERTY)
	@Parameter(description = "This parameter may be given multiple times. " +
			"Specifies further Melnevo projects from which to consider test coverage.", required = true)
	protected List<String> crossAnnotationProjects;

	/** Empty constructor for serialization. */
	protected CoverageSourceOptionsBase() {
	}

	/**
	 * Constructor.
	 */
	protected CoverageSourceOptionsBase(List<String> crossAnnotationProjectPatterns, List<String> partitions,
										boolean useAllPartitions) {
		// The lists are stored as passed. Cross-annotation entries are patterns that are only
		// resolved against the project index when getCrossAnnotationProjects is called.
		this.crossAnnotationProjects = crossAnnotationProjectPatterns;
		this.partitions = partitions;
		this.useAllPartitions = useAllPartitions;
	}

	/** Returns the cross-annotation projects resolved from the configured project patterns. */
	public Collection<String> getCrossAnnotationProjects(ProjectIndex projectIndex) throws StorageException {
		return projectIndex.resolvePatterns(crossAnnotationProjects);
	}

	/** Returns the partitions which were selected by the user in the UI and are present in the coverage index. */
	public List<String> getPartitions(MethodLastTestedIndex methodLastTestedIndex) throws StorageException {
		// Sorted so that the useAllPartitions result has a stable order, independent of how the
		// index returns its partitions.
		List<String> allPartitions = CollectionUtils.sort(methodLastTestedIndex.getPartitions());
		if (useAllPartitions) {
			return allPartitions;
		} else {
			// Selected partitions that the index does not know are dropped. For example, selection
			// [a, x] with index partitions [a, b] yields [a]; an empty selection yields an empty
			// list.
			return new ArrayList<>(CollectionUtils.intersectionSet(partitions, allPartitions));
		}
	}

	@Override
	public String toString() {
		// Execution-only takes precedence, so the partition settings are not mentioned in that
		// case.
		if (isExecutionOnly()) {
			return "Only execution is considered.";
		} else if (useAllPartitions) {
			return "Coverage is considered from all partitions.";
		}
		// Lists the configured partitions as given, not the ones filtered against the coverage
		// index.
		return "Coverage is considered from the following partitions: "
          + StringUtils.concat(partitions, ",") + ".";
	}

    /**
     * @return true if only the execution of a method is considered.
     */
    public abstract boolean isExecutionOnly();

    /**
     * @return true if coverage of changed methods should be considered.
     */
    public abstract boolean isChurn();

}
