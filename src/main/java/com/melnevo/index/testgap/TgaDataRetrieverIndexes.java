package com.melnevo.index.testgap;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;

/** The indexes of a project, all read at the same commit, that test gap data retrievers read from. */
public class TgaDataRetrieverIndexes {

	/** The issues in whose context the methods were changed. */
	private final MethodIssueIndex methodIssueIndex;

	/** The method infos. */
	private final MethodInfoIndex methodInfoIndex;

	/** The timestamps at which the methods were last tested. */
	private final MethodLastTestedIndex methodLastTestedIndex;

	/** The commits of the last update of each coverage partition. */
	private final ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	/** The extended resource types of the files. */
	private final ExtendedResourceTypeIndex extendedResourceTypeIndex;

	/** The mapping of files to architecture components. */
	private final MetricsToArchitectureMetricsMappingIndex architectureMappingIndex;

	/** The containers (directories) of the files. */
	private final ContainerIndex containerIndex;

	/** Constructor. */
	public TgaDataRetrieverIndexes(MethodIssueIndex methodIssueIndex, MethodInfoIndex methodInfoIndex,
			MethodLastTestedIndex methodLastTestedIndex, ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex,
			ExtendedResourceTypeIndex extendedResourceTypeIndex,
			MetricsToArchitectureMetricsMappingIndex architectureMappingIndex, ContainerIndex containerIndex) {
		this.methodIssueIndex = methodIssueIndex;
		this.methodInfoIndex = methodInfoIndex;
		this.methodLastTestedIndex = methodLastTestedIndex;
		this.partitionLastUpdateIndex = partitionLastUpdateIndex;
		this.extendedResourceTypeIndex = extendedResourceTypeIndex;
		this.architectureMappingIndex = architectureMappingIndex;
		this.containerIndex = containerIndex;
	}

	/** Returns the index of the issues in whose context the methods were changed. */
	public MethodIssueIndex getMethodIssueIndex() {
		return methodIssueIndex;
	}

	/** Returns the method info index. */
	public MethodInfoIndex getMethodInfoIndex() {
		return methodInfoIndex;
	}

	/** Returns the index of the timestamps at which the methods were last tested. */
	public MethodLastTestedIndex getMethodLastTestedIndex() {
		return methodLastTestedIndex;
	}

	/** Returns the index of the commits of the last update of each coverage partition. */
	public ExternalResultsPartitionLastUpdateIndex getPartitionLastUpdateIndex() {
		return partitionLastUpdateIndex;
	}

	/** Returns the index of the extended resource types of the files. */
	public ExtendedResourceTypeIndex getExtendedResourceTypeIndex() {
		return extendedResourceTypeIndex;
	}

	/** Returns the mapping of files to architecture components. */
	public MetricsToArchitectureMetricsMappingIndex getArchitectureMappingIndex() {
		return architectureMappingIndex;
	}

	/** Returns the index of the containers (directories) of the files. */
	public ContainerIndex getContainerIndex() {
		return containerIndex;
	}
}
