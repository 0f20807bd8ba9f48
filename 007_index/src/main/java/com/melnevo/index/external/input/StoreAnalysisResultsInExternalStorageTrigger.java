/*
 * Uploads the stored archive of one external-analysis session to an external storage backend,
 * records success or failure in the project's status index, and makes sure the project has a
 * matching storage connector. execute delegates to executeSession, which opens the project and
 * global indexes, loads the session and runs processSession. The session is deleted from the
 * session index whether processing succeeds or fails. processSession resolves credentials, uploads
 * with retries through uploadSession and tryUpload, then configureConnector finds or creates the
 * project's single connector for the protocol, refreshes the project and schedules its change
 * retriever.
 */
package com.melnevo.index.external.input;

import com.google.common.collect.Iterables;
import com.melnevo.index.external.input.external_storage.EExternalStorageBackendProtocol;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.repository.artifact_store.IExternalStorageBackendConnectorDescriptor;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;
import com.melnevo.index.repository.artifact_store.s3.CredentialsProcess;
import com.melnevo.index.repository.artifact_store.s3.SimpleS3Client;

import java.io.IOException;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.concurrent.ThreadUtils;

/**
 * Trigger that stores session archives in external storage backends. Records
 * the resulting processing status in an external analysis status index and
 * configures the matching external storage connector for the project.
 *
 * @see #processSession(ExternalAnalysisSessionInfo,
 *      ExternalAnalysisImportSessionIndex, ProjectConfiguration,
 *      IExternalCredentialsProvider)
 */
public class StoreAnalysisResultsInExternalStorageTrigger extends SessionBasedExternalAnalysisResultsTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Waits between upload attempts. Three delays give up to four attempts in total, with up to 41
	 * minutes of waiting (1 + 8 + 32) before the final attempt.
	 */
	private static final Duration[] RETRY_DELAYS = {Duration.ofMinutes(1), Duration.ofMinutes(8),
			Duration.ofMinutes(32)};

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute() throws SolmeRioException {
		try {
			// Listed checked failures are rewrapped in SolmeRioException, keeping the original
			// message and cause.
			executeSession();
		} catch (RepositoryException | TriggerCompilationException | ProjectConfigurationException | IOException e) {
			throw new SolmeRioException(e.getMessage(), e);
		}
	}

	/** Stores the archive of the session and records the processing status. */
	private void executeSession() throws StorageException, RepositoryException, TriggerCompilationException,
			ProjectConfigurationException, IOException {
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(
				jobDescriptor.getInternalProjectId());
		ProjectConfiguration projectConfiguration = projectStorageSystem.openProjectIndex(MetaIndex.class, null)
				.getValue(ProjectConfiguration.class);
		ExternalAnalysisStatusIndex statusIndex = projectStorageSystem.openProjectIndex(
				ExternalAnalysisStatusIndex.class, null);
		ExternalAnalysisImportSessionIndex sessionIndex = projectStorageSystem.openProjectIndex(
				ExternalAnalysisImportSessionIndex.class, null);
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		IExternalCredentialsProvider externalCredentialsProvider = globalStorageSystem.openGlobalIndex(
				ExternalCredentialsIndex.class);
		// The scheduling commit is the commit under which both the success and the failure status
		// are stored.
		CommitDescriptor uploadCommit = jobDescriptor.getSchedulingCommit();
		LOGGER.info("Using write commit: " + uploadCommit);

		ExternalAnalysisSessionInfo session = getSession(sessionIndex);
		// Any throwable, including unchecked errors, gets a "Fatal" status message and a failed
		// status before it is rethrown.
		try {
			processSession(session, sessionIndex, projectConfiguration, externalCredentialsProvider);
		} catch (Throwable t) {
			addStatusMessage("Fatal: " + t.getMessage());
			storeProcessingStatus(false, session, uploadCommit, statusIndex);
			throw t;
		} finally {
			// Runs on success and failure alike, so a session that failed is removed and not
			// picked up again from this index.
			sessionIndex.deleteSession(session.getSessionId());
		}

		// Reached only after normal completion, so a success status is written only when the
		// upload and connector setup both finished.
		storeProcessingStatus(true, session, uploadCommit, statusIndex);

	}

	private void processSession(ExternalAnalysisSessionInfo session, ExternalAnalysisImportSessionIndex sessionIndex,
			ProjectConfiguration projectConfiguration, IExternalCredentialsProvider credentialsProvider)
			throws StorageException, RepositoryException,
			TriggerCompilationException, ProjectConfigurationException, IOException {
		// Both checks run before any network or configuration work, so a missing backend or
		// credential name fails fast with a ProjectConfigurationException.
		ExternalStorageBackend externalStorageBackend = session.getTargetStorage();
		if (externalStorageBackend == null) {
			throw new ProjectConfigurationException(
					"External upload trigger was scheduled even though no external storage backend is enabled.");
		}
		ExternalCredentials credentials = credentialsProvider.getExternalCredentials(
				externalStorageBackend.credentialsName());
		if (credentials == null) {
			throw new ProjectConfigurationException(
					"No credentials with name '" + externalStorageBackend.credentialsName() + "' found.");
		}
		uploadSession(session, sessionIndex, projectConfiguration, externalStorageBackend, credentials);
		// Connector setup happens only after the archive was stored, and the returned descriptor
		// is used at once to schedule its change retriever.
		configureConnector(projectConfiguration, credentialsProvider, externalStorageBackend.backendProtocol())
				.scheduleChangeRetriever(indexLayer);
	}

	private void uploadSession(ExternalAnalysisSessionInfo session, ExternalAnalysisImportSessionIndex sessionIndex,
			ProjectConfiguration projectConfiguration, ExternalStorageBackend externalStorageBackend,
			ExternalCredentials credentials)
			throws StorageException, RepositoryException, IOException {
		SimpleArtifactStoreClientBase<?> client = getClientForProtocol(externalStorageBackend, credentials);
		// Example trace: attempt 1 fails, wait 1 minute; attempt 2 fails, wait 8; attempt 3 fails,
		// wait 32. The final putArchive after the loop lets its RepositoryException propagate
		// instead of being swallowed.
		for (Duration delay : RETRY_DELAYS) {
			if (tryUpload(session, sessionIndex, projectConfiguration, externalStorageBackend, client)) {
				return;
			}
			LOGGER.warn("Storing archive for session {} failed; Retrying in {} seconds.", session.getSessionId(),
					delay.toSeconds());
			try {
				// cancelableSleep is given a five-second duration and the isCanceled check; its
				// result is negated, so a false return is treated as a cancel request.
				boolean wasCanceled = !ThreadUtils.cancelableSleep(delay, Duration.ofSeconds(5), this::isCanceled);
				if (wasCanceled) {
					throw new RepositoryException("Cancel requested during retry; aborting upload for session " + session.getSessionId());
				}
			} catch (InterruptedException interruptRequest) {
				// Interruption becomes a RepositoryException thrown from uploadSession itself, not
				// from tryUpload, so it aborts all remaining retries.
				throw new RepositoryException("Interrupt requested during retry; aborting upload for session " + session.getSessionId(), interruptRequest);
			}
		}
		// One last time with an exception for failure
		client.putArchive(externalStorageBackend.repositoryOrBucketName(), new OutgoingExternalAnalysisArchive(
				session, projectConfiguration, externalStorageBackend, getRawReports(sessionIndex, session)));
	}

	/**
	 * A fresh archive is built on each attempt, rereading the raw reports. Only a
	 * RepositoryException counts as a retryable failure and yields false; IOException and
	 * StorageException propagate at once.
	 */
	private static boolean tryUpload(ExternalAnalysisSessionInfo session,
			ExternalAnalysisImportSessionIndex sessionIndex, ProjectConfiguration projectConfiguration,
			ExternalStorageBackend externalStorageBackend, SimpleArtifactStoreClientBase<?> client)
			throws IOException, StorageException {
		try {
			client.putArchive(externalStorageBackend.repositoryOrBucketName(), new OutgoingExternalAnalysisArchive(
					session, projectConfiguration, externalStorageBackend, getRawReports(sessionIndex, session)));
		} catch (RepositoryException e) {
			LOGGER.warn(e);
			return false;
		}
		return true;
	}

	/**
	 * Each protocol needs its own client. Only S3 is handled; any other protocol gets the
	 * unsupported-protocol exception.
	 */
	private SimpleArtifactStoreClientBase<?> getClientForProtocol(ExternalStorageBackend externalStorageBackend,
			ExternalCredentials credentials) throws StorageException, RepositoryException {
		switch (externalStorageBackend.backendProtocol()) {
			case S3:
				CredentialsProcess credentialsProcess = null;
				// The credentials process is read from the server options only when the backend
				// asks for it. If the option is absent, null is passed and the plain username and
				// password are used.
				if (externalStorageBackend.useS3CredentialsProcess()) {
					ServerOptionIndex serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
					credentialsProcess = CredentialsProcess.retrieve(serverOptionIndex).orElse(null);
				}
				return new SimpleS3Client(credentials.uri, credentials.username, credentials.password,
						credentialsProcess);
			default:
				throw createProtocolNotSupportedException(externalStorageBackend.backendProtocol());
		}
	}

	private static Collection<ExternalAnalysisImportInfoReport> getRawReports(
			ExternalAnalysisImportSessionIndex sessionIndex, ExternalAnalysisSessionInfo session)
			throws StorageException {
		// Flattens the infos of every entry returned for the session and keeps only raw-report
		// paths. The cast happens after filtering. An empty result is still uploaded as an archive
		// without reports. Stream.toList returns an unmodifiable list.
		return sessionIndex.getImportInfos(session).values().stream().flatMap(
						importInfos -> importInfos.getInfos().stream().filter(StoreAnalysisResultsInExternalStorageTrigger::isRawReportPath))
				.map(report -> (ExternalAnalysisImportInfoReport) report).toList();
	}

	/**
	 * A pre-parsed entry is logged as an error and dropped from the archive without failing the
	 * upload.
	 */
	private static boolean isRawReportPath(ExternalAnalysisImportInfo<?> info) {
		String uniformPath = info.getUniformPath();
		if (ExternalAnalysisImportInfoReport.isRawReportPath(uniformPath)) {
			return true;
		} else {
			LOGGER.error(
					"External uploads contained a pre-parsed report for the uniform path '" + uniformPath + "'. "
							+ "This trigger can only handle raw reports, hence this upload will be ignored. "
							+ "This probably happened because a service implementation pre-parsed the report. "
							+ "Please report this to the Melnevo support if possible.");
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<String> getCrossCommitBlockingWriteStores() {
		// Writes to the results store block across commits, not only within the scheduling commit.
		return CollectionUtils.asHashSet("external-analysis-results");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<String> getWriteStores() {
		// Extends the base write set with the results store, the session store (the session is
		// deleted there) and _meta.
		return CollectionUtils.unionSet(super.getWriteStores(),
				Set.of("external-analysis-results", "external-analysis-session", "_meta"));
	}

	private IExternalStorageBackendConnectorDescriptor configureConnector(ProjectConfiguration projectConfiguration,
			IExternalCredentialsProvider credentialsProvider, EExternalStorageBackendProtocol
			externalStorageBackendProtocol)
			throws StorageException, ProjectConfigurationException, TriggerCompilationException,
			RepositoryException {
		// Throws for unsupported protocols before any connector is looked up or added.
		ERepositoryConnector connectorType = getConnectorType(externalStorageBackendProtocol);
		// Reuses the project's single existing connector of this type, or adds a new one to the
		// configuration.
		ConnectorConfiguration connector = getExistingConnector(projectConfiguration, connectorType)
				.orElseGet(() -> addNewConnector(projectConfiguration, connectorType));
		// Options are refreshed on every run, including for a connector that already exists.
		updateConnectorConfiguration(indexLayer, projectConfiguration, credentialsProvider, connector);
		// The project is refreshed with the modified configuration before the connector is loaded
		// from it.
		new ProjectCreator(indexLayer, specificationLoader, Optional.empty(),
				ConfigurationInitializationContext.EInitializationReason.OTHER).refreshProject(projectConfiguration,
				true);
		// The cast gives the caller access to scheduleChangeRetriever. It relies on the loaded
		// descriptor for this connector type implementing the external storage interface.
		return (IExternalStorageBackendConnectorDescriptor) ConnectorUtils.loadConnector(connector,
				new ConfigurationInitializationContext(indexLayer, credentialsProvider),
				projectConfiguration.getInternalId().toString());
	}

	private static Optional<ConnectorConfiguration> getExistingConnector(ProjectConfiguration projectConfiguration,
			ERepositoryConnector connectorType)
			throws ProjectConfigurationException {
		List<ConnectorConfiguration> connectors = projectConfiguration.getConnectorsByName(
				connectorType.getReadableName());
		// The connector is meant to be unique per project, so a duplicate is a configuration
		// error, not something to choose between.
		if (connectors.size() > 1) {
			throw new ProjectConfigurationException("There are multiple connectors of type '" +
					connectorType.getReadableName() + "' configured in project '" +
					projectConfiguration.getPrimaryPublicId() +
					"', even though this connector is supposed to be unique per project.");
		}
		if (connectors.isEmpty()) {
			return Optional.empty();
		}
		// At this point the list has exactly one element, so getOnlyElement cannot fail.
		// ofNullable turns a null entry into an empty Optional, which makes the caller add a new
		// connector.
		return Optional.ofNullable(Iterables.getOnlyElement(connectors));
	}

	private static ERepositoryConnector getConnectorType(
			EExternalStorageBackendProtocol externalStorageBackendProtocol) throws RepositoryException {
		switch (externalStorageBackendProtocol) {
			case S3:
				return ERepositoryConnector.S3_EXTERNAL_STORAGE_BACKEND;
			default:
				throw createProtocolNotSupportedException(externalStorageBackendProtocol);
		}
	}

	private static ConnectorConfiguration addNewConnector(ProjectConfiguration projectConfiguration,
			ERepositoryConnector connectorType) {
		// Using the readable name as the connector name is what lets getExistingConnector find
		// this connector through getConnectorsByName on later runs.
		ConnectorConfiguration connector = new ConnectorConfiguration(connectorType.getReadableName(),
				"Repository identifier");
		projectConfiguration.addConnector(connector);
		return connector;
	}

	private static void updateConnectorConfiguration(IndexLayer indexLayer, ProjectConfiguration projectConfiguration,
			IExternalCredentialsProvider credentialsProvider, ConnectorConfiguration connector)
			throws ProjectConfigurationException, StorageException {
		// A descriptor is built from the connector and initialized with the index layer and
		// credentials. Its options are then copied back into the connector, so the configuration
		// matches the descriptor's view.
		ConnectorDescriptorBase descriptor = ConnectorUtils.createConnectorDescriptor(connector,
				projectConfiguration.getInternalId().toString());
		descriptor.init(new ConfigurationInitializationContext(indexLayer, credentialsProvider));
		connector.setOptionsFromDescriptor(descriptor);
	}

	/**
	 * Returns the exception instead of throwing it, so callers write throw at the call site. The
	 * compiler then knows that a switch default never falls through.
	 */
	private static RepositoryException createProtocolNotSupportedException(
			EExternalStorageBackendProtocol externalStorageBackendProtocol) {
		return new RepositoryException(
				"Backend protocol " + externalStorageBackendProtocol.name() + " is not yet supported.");
	}
}
