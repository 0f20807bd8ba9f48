/*
 * Serves a global web UI endpoint that sends GET requests to export and POST requests to import of
 * project configurations. Export turns the request target into a project name, checks view
 * permission on that project, loads its configuration from storage and returns it as a versioned
 * file download. Import requires the global create-projects permission, then reads each uploaded
 * part named "projectConfiguration" and peeks at its first four bytes to choose between a zip
 * backup and a plain configuration XML. Each project it creates makes the current user its project
 * admin. Backup failures, per project or overall, become bad-request errors that carry the
 * collected log lines.
 */
package com.melnevo.service.project;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.BackupImportOptions;
import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.index.backup.read.BackupReader;
import com.melnevo.index.backup.read.BackupReadingParameters;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.doc.MelnevoServiceCriticalEvent;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** UI service for importing/exporting project configurations. */
@ASolmeRioService(id = "project-configuration-export", scopes = {
		ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for importing/exporting project configurations.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The project configuration as a download.", description = "Downloads the project configuration with the name given after the slash."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "Redirects to the projects page.", description = "Adds the uploaded project configuration or project from backup.") })
@MelnevoServiceCriticalEvent(method = EHttpMethod.POST, message = "Project import event")
public class ProjectConfigurationImportExportService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only GET and POST are handled; any other HTTP method is rejected with a
		// method-not-supported error.
		switch (query.getMethod()) {
		case GET:
			return exportProjectConfiguration(query);
		case POST:
			return importProjectConfiguration(query);
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/**
	 * The uploaded file can be either an offline backup file or a naked project configuration XML file.
	 */
	public HttpResult importProjectConfiguration(HttpQuery query) throws StorageException, ServiceException {
		List<LazyMultiPartContent> allData = HttpRequestUtils.getMultipartDataForParameterName("projectConfiguration",
				query);
		// The permission check covers the whole upload, so no part is read or imported unless the
		// user may create projects.
		getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_PROJECTS);

		for (LazyMultiPartContent content : allData) {
			try (InputStream stream = content.asStream()) {
				// Marking before the header read lets reset rewind the stream, so the chosen
				// importer still receives the four header bytes; the limit of 10 comfortably
				// covers the 4 bytes read before reset.
				stream.mark(10);
				byte[] header = new byte[4];
				FileSystemUtils.safeRead(stream, header);
				stream.reset();

				// Only the zip signature selects the backup path; any other header is treated as
				// configuration XML.
				if (ByteArrayUtils.startsWithZipMagicBytes(header)) {
					importFromBackupFile(stream);
				} else {
					// The XML path needs the whole part as a byte array, so the rest of the stream
					// is read into memory.
					importFromConfigXml(FileSystemUtils.readStreamBinary(stream));
				}
			} catch (IOException e) {
				// An IOException stops the loop, so parts imported before the failing one stay
				// imported while later parts are not processed.
				throw new InternalServiceException("Failed to process multipart data!", e);
			}
		}
		// The redirect is returned only after every uploaded part has been imported without an
		// exception.
		return redirectIfInteractive(query, "project.html#projects");
	}

	/** Imports the backup from the given stream into the data root. */
	private void importFromBackupFile(InputStream inputStream) throws ServiceException {
		try {
			// Retrieve dependencies
			String workingDirectory = MelnevoWorkingDirectoryOption
					.getWorkingDirectory(getServiceInfo().getStorageLayer());
			// Backup reading uses default import options together with the service's storage
			// layer, specification loader, working directory, lock provider and logger.
			BackupReadingParameters parameters = new BackupReadingParameters(new BackupImportOptions(),
					getServiceInfo().getStorageLayer(), getServiceInfo().getSpecificationLoader(), workingDirectory,
					getServiceInfo().getLockProvider(), getLogger());

			BackupImportStatus backupResult = BackupReader.importBackupData(inputStream, parameters);
			ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
			// Each project name reported as imported is looked up directly, without alias
			// resolution, so the admin grant goes to exactly that project.
			for (String project : backupResult.getImportedProjects()) {
				ProjectInfo projectInfo = projectIndex.getProjectWithoutAliasResolution(project);
				getPermissions().createPermissionModifier().makeCurrentUserProjectAdmin(projectInfo);
			}
			// Failures are checked only after admin rights were granted, so projects that did
			// import keep the current user as admin even when the request ends in a bad-request
			// error.
			handleImportFailure(backupResult);
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e);
		}
	}

	/** Handles the failure of the import. */
	private static void handleImportFailure(BackupImportStatus status)
			throws BadRequestException {
		// The first failed project throws at once, so only one project failure is reported; the
		// overall status is checked only when no single project failed.
		for (BackupImportStatus.ImportProgress progress : status.getProjectProgress()) {
			if (progress.getStatus() == EBackupStatus.FAILURE) {
				throw new BadRequestException(buildStatusMessage(
						"Project " + progress.getProject() + ": " + progress.getStatusMessage(), progress.getLogs()));
			}
		}
		if (status.getStatus() == EBackupStatus.FAILURE) {
			throw new BadRequestException(buildStatusMessage(status.getStatusMessage(), status.getLogs()));
		}
	}

	/** Appends the logs to the given message */
	private static String buildStatusMessage(String message, List<LoggingEventTransport> logs) {
		StringBuilder messageBuilder = new StringBuilder(message);
		for (LoggingEventTransport log : logs) {
			// For example, message "Project a: broken" with one log of level WARN and message "x"
			// gives "Project a: broken\nWARN: x".
			messageBuilder.append("\n" + log.getLevel() + ": " + log.getMessage());
		}

		return messageBuilder.toString();
	}

	/** Imports the project configuration from the XML file into the data root. */
	private void importFromConfigXml(byte[] data) throws ServiceException, StorageException {
		try {
			// The XML is parsed as a ProjectConfiguration against the current configuration
			// version.
			ProjectConfiguration projectConfiguration = MelnevoVersionContainer.fromXml(data,
					ProjectConfiguration.class, EProjectConfigurationVersion.CURRENT_VERSION, "project configuration");

			// The project is created with the current user's name and marked as a project-creation
			// initialization.
			new ProjectCreator(getServiceInfo().getStorageLayer(), getServiceInfo().getSpecificationLoader(),
					Optional.of(getUser().getUsername()),
					ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION)
							.createProject(projectConfiguration);

			// The new project is looked up by the configuration's id so the admin grant targets
			// the project just stored.
			ProjectInfo projectInfo = openGlobalIndex(ProjectIndex.class, null)
					.getProjectWithoutAliasResolution(projectConfiguration.getId());
			getPermissions().createPermissionModifier().makeCurrentUserProjectAdmin(projectInfo);
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			// Trigger compilation and configuration errors become internal errors whose message
			// carries the cause's text.
			throw new InternalServiceException("Error creating project: " + e.getMessage(), e);
		}
	}

	/** Exports the given project configuration. */
	public HttpResult exportProjectConfiguration(HttpQuery query) throws StorageException, UnauthorizedException {
		// For example, target "demo.tsproject" gives project name "demo".
		String projectName = StringUtils.stripSuffix(query.getTarget(), ".tsproject");

		// View permission is checked before the project's storage is opened.
		getPermissions().checkProjectPermission(projectName, EProjectPermission.VIEW);

		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils
				.getProjectConfiguration(getServiceInfo().getStorageLayer().openProjectStorageSystem(projectName));

		// The configuration is serialized at the current version and sent with a download header
		// naming the file after the project with the "tsproject" extension.
		return MelnevoVersionContainer.toHttpResult(projectConfiguration,
				EProjectConfigurationVersion.CURRENT_VERSION, HttpResult.getFileDownloadHeader(projectName, "tsproject"),
				new String[] {});
	}

}
