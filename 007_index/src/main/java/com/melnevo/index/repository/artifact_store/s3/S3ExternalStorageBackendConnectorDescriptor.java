/*
 * Sets up an S3 connector for the project's external storage backend, filling its options with
 * generated values instead of user-entered ones. During init, unless restoring a backup, it opens
 * the project storage, selects the storage backend, reads the project configuration, takes the
 * default branch from the first repository connector, and then overwrites bucket, credentials, key
 * prefix and extraction patterns. All of this happens before the superclass init runs.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.external_storage.StorageBackendLookup;
import com.melnevo.index.repository.artifact_store.IExternalStorageBackendConnectorDescriptor;
import org.solmerio.engine.index.repository.base.RepositoryConnectorDescriptorBase;

import java.time.Duration;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

public class S3ExternalStorageBackendConnectorDescriptor extends S3RepositoryConnectorDescriptor
		implements IExternalStorageBackendConnectorDescriptor {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The default branch name which is put in the connector configuration if no repository connector provides one.
	 */
	private static final String DUMMY_DEFAULT_BRANCH_NAME = "##UNKNOWN##";

	/**
	 * Passing an empty set to hideAllOptionsExcept hides every option, because all of them are
	 * generated below.
	 */
	private S3ExternalStorageBackendConnectorDescriptor() {
		super(ERepositoryConnector.S3_EXTERNAL_STORAGE_BACKEND);
		hideAllOptionsExcept(Set.of());
		autoExpose();
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		// For the BACKUP reason the options are left as they are. For every other reason they are
		// regenerated first, so super.init always sees the generated values.
		if (context.getReason() != ConfigurationInitializationContext.EInitializationReason.BACKUP) {
			setGeneratedOptions(context.getIndexLayer(), new InternalProjectId(getProjectId()));
		}
		super.init(context);
	}

	@Override
	public void scheduleChangeRetriever(IndexLayer indexLayer) throws StorageException {
		// The change retriever is registered as an externally started trigger for this project
		// under changeRetrieverTriggerName.
		SchedulerCommunicator.scheduleExternallyStartedTrigger(indexLayer, getProjectId(), changeRetrieverTriggerName);
	}

	private void setGeneratedOptions(IndexLayer indexLayer, InternalProjectId projectId)
			throws ProjectConfigurationException {
		try {
			ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
			Optional<ExternalStorageBackend> storageBackend = StorageBackendLookup.selectStorageBackend(
					indexLayer.openGlobalStorageSystem(),
					projectStorageSystem);

			// Without a selected backend there is no bucket, credentials name or upload prefix to
			// derive, so init fails with a configuration error.
			if (storageBackend.isEmpty()) {
				throw new ProjectConfigurationException(
						"Failed to generate default options; no external storage backend was selected.");
			}

			ProjectConfiguration projectConfiguration =
					projectStorageSystem.openProjectIndex(MetaIndex.class, null).getValue(ProjectConfiguration.class);

			String defaultBranchName = guessDefaultBranch(projectConfiguration, indexLayer);

			setGeneratedOptions(projectConfiguration, storageBackend.get(), defaultBranchName);
		} catch (StorageException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	private void setGeneratedOptions(ProjectConfiguration projectConfiguration,
									 ExternalStorageBackend externalStorageBackend, String defaultBranchName) {
		// The arguments are suppliers, so the ID, branch and backend text are only computed when
		// trace logging is enabled.
		LOGGER.traceEntry(
				"Internal project ID: '{}'; Default Branch Name: '{}'; External Storage Backend: '{}'",
				projectConfiguration::getInternalId,
				() -> defaultBranchName,
				externalStorageBackend::toString);

		// We don't display the repository identifier to the user
		repositoryIdentifier = "external-storage-backend";

		// We use the account credentials configured for the external storage backend
		accountIdentifier = new AccountCredentials(externalStorageBackend.credentialsName());

		// Any values set before are replaced by the single pattern "**", so every file is
		// included.
		codeIncludePatterns.clear();
		codeIncludePatterns.add("**");

		this.defaultBranchName = defaultBranchName;

		// These patterns expect keys laid out like
		// ".../__branches__/main/__timestamps__/123/__partitions__/p1.zip", where the groups yield
		// branch "main", timestamp "123" and partition "p1".
		partitionPattern = "/__partitions__/(.*)\\.zip";

		prefixExtractionPattern = "(.*)";

		branchExtractionPattern = "/__branches__/(.*)/__timestamps__/";
		timestampExtractionPattern = "/__timestamps__/(.*)/__partitions__/";

		// Poll the storage backend once per day
		pollingIntervalSeconds = (int) Duration.ofDays(1).toSeconds();

		bucketName = externalStorageBackend.repositoryOrBucketName();
		useCredentialsProcess = externalStorageBackend.useS3CredentialsProcess();

		// Cleared first so the project's generated prefix is the only one.
		keyPrefixes.clear();
		keyPrefixes.add(createKeyPrefix(projectConfiguration, externalStorageBackend));

		// Clearing these stops earlier include or exclude settings from filtering the generated
		// layout.
		includedKeyPatterns.clear();
		excludedKeyPatterns.clear();
		codeExcludePatterns.clear();

		LOGGER.debug("Initialized S3 external storage backend connector with options:\n{}",
				() -> getAllOptions());
	}

	private static String guessDefaultBranch(ProjectConfiguration projectConfiguration, IndexLayer indexLayer)
			throws ProjectConfigurationException, StorageException {
		// If no connector is a repository connector, the placeholder is returned as the default
		// branch.
		String defaultBranchName = DUMMY_DEFAULT_BRANCH_NAME;
		// guess default branch
		ConfigurationInitializationContext connectorContext = new ConfigurationInitializationContext(
				indexLayer,
				indexLayer.openGlobalIndex(ExternalCredentialsIndex.class));
		// Connectors are checked in configuration order and the first repository connector wins.
		// Each connector before it is loaded, so a failure while loading one of them aborts the
		// guess.
		for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
			ConnectorDescriptorBase connector = ConnectorUtils.loadConnector(
					connectorConfiguration,
					connectorContext,
					projectConfiguration.getInternalId().toString());
			if (connector instanceof RepositoryConnectorDescriptorBase repositoryConnector) {
				defaultBranchName = repositoryConnector.getDefaultBranchName();
				break;
			}
		}
		return defaultBranchName;
	}

	/** Creates the key prefix under which the project's archives are stored in the external storage backend. */
	private static String createKeyPrefix(ProjectConfiguration projectConfiguration,
										  ExternalStorageBackend externalStorageBackend) {
		// For example, upload prefix "uploads" and mapping ID "42" give "uploads/42".
		return String.join("/",
				externalStorageBackend.uploadPathPrefix(),
				projectConfiguration.getExternalStorageProjectMappingId().toString());
	}
}
