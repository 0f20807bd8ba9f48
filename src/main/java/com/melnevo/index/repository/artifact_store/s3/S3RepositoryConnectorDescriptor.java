package com.melnevo.index.repository.artifact_store.s3;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.step.PeriodicAnalysisStepBase;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorDescriptorBase;

/**
 * Base class of the descriptors of connectors that read the archives in an S3 bucket (reached with the account's
 * endpoint and keys) with the {@link S3ChangeRetriever} and the {@link S3ContentUpdater}: the keys below the key
 * prefixes that match the key patterns are the archives; regular expressions extract branch, timestamp and partition
 * of an archive from its key and the path from the names of its entries.
 */
public abstract class S3RepositoryConnectorDescriptor extends AccountBasedRepositoryConnectorDescriptorBase {

	/** The bucket holding the archives. */
	@AConfigExposed(name = "Bucket name", description = "The bucket holding the archives.")
	protected String bucketName;

	/** Whether the credentials are printed by the credentials process of the server options. */
	@AConfigExposed(name = "Use credentials process", description = "Whether the credentials are printed by the"
			+ " credentials process of the server options instead of taken from the account.")
	protected boolean useCredentialsProcess = false;

	/** The prefixes of the keys read. */
	@AConfigExposed(name = "Key prefixes", description = "The prefixes of the keys of the archives read.")
	protected final List<String> keyPrefixes = new ArrayList<>();

	/** The regular expressions of the keys read (all if empty). */
	@AConfigExposed(name = "Included keys", description = "Regular expressions of the keys of the archives read.")
	protected final List<String> includedKeyPatterns = new ArrayList<>();

	/** The regular expressions of the keys not read. */
	@AConfigExposed(name = "Excluded keys", description = "Regular expressions of the keys of the archives not read.")
	protected final List<String> excludedKeyPatterns = new ArrayList<>();

	/** The Ant patterns of the analyzed files. */
	@AConfigExposed(name = "Included files", description = "Ant patterns of the analyzed files.")
	protected final List<String> codeIncludePatterns = new ArrayList<>(List.of("**"));

	/** The Ant patterns of the files not analyzed. */
	@AConfigExposed(name = "Excluded files", description = "Ant patterns of the files not analyzed.")
	protected final List<String> codeExcludePatterns = new ArrayList<>();

	/** Extracts the branch from a key. */
	@AConfigExposed(name = "Branch extraction pattern", description = "Regular expression whose first group"
			+ " extracts the branch from a key.")
	protected String branchExtractionPattern;

	/** Extracts the timestamp from a key. */
	@AConfigExposed(name = "Timestamp extraction pattern", description = "Regular expression whose first group"
			+ " extracts the timestamp (milliseconds) from a key.")
	protected String timestampExtractionPattern;

	/** Extracts the partition from a key. */
	@AConfigExposed(name = "Partition pattern", description = "Regular expression whose first group extracts the"
			+ " partition from a key.")
	protected String partitionPattern;

	/** Extracts the path from the name of an archive entry. */
	@AConfigExposed(name = "Prefix extraction pattern", description = "Regular expression whose first group extracts"
			+ " the path from the name of an archive entry.")
	protected String prefixExtractionPattern = "(.*)";

	/** The period in which the bucket is polled. */
	@AConfigExposed(name = "Polling interval", description = "The period in seconds in which the bucket is polled.")
	protected int pollingIntervalSeconds = PeriodicAnalysisStepBase.DEFAULT_PERIOD_SECONDS;

	/** The name of the trigger of the change retriever. */
	protected String changeRetrieverTriggerName = S3ChangeRetriever.class.getSimpleName();

	/** Constructor for the given connector type. */
	protected S3RepositoryConnectorDescriptor(ERepositoryConnector connectorType) {
		super(connectorType.getReadableName(), connectorType.getReadableName(),
				"Reads the archives in an S3 bucket.", null, null);
	}

	/** Hides all options from users except those with the given names. */
	protected void hideAllOptionsExcept(Set<String> optionNames) {
		for (ConfigOptionDescriptorBase option : getOptions()) {
			if (!optionNames.contains(option.getName())) {
				hideOption(option.getName());
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return S3ChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return S3ContentUpdater.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		checkNotEmpty(bucketName, "Bucket name");
		includePatterns = String.join(",", codeIncludePatterns);
		excludePatterns = String.join(",", codeExcludePatterns);
		super.setCommonParameters(trigger);
		trigger.addBlockParameter("bucket.name", bucketName);
		trigger.addBlockParameter("credentials-process.value", Boolean.toString(useCredentialsProcess));
		trigger.addBlockParameter("branch-extraction.pattern", branchExtractionPattern);
		trigger.addBlockParameter("timestamp-extraction.pattern", timestampExtractionPattern);
		trigger.addBlockParameter("partition.pattern", partitionPattern);
		trigger.addBlockParameter("prefix-extraction.pattern", prefixExtractionPattern);
		trigger.addBlockParameter(PeriodicAnalysisStepBase.PERIOD_PARAMETER + ".value",
				Integer.toString(pollingIntervalSeconds));
		trigger.addBlockParameters("key-prefix.value", keyPrefixes);
		trigger.addBlockParameters("key-include.pattern", includedKeyPatterns);
		trigger.addBlockParameters("key-exclude.pattern", excludedKeyPatterns);
	}
}
