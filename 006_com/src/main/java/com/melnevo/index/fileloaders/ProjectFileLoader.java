/*
 * Registers a project from a tsproject file. The file is read as text and parsed from XML into a
 * ProjectConfiguration at the current configuration version, then created through ProjectCreator.
 * Creation failures are reported as IOExceptions that name the file.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.fileloader.IFileLoader;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Processor for registering projects from .tsproject files */
public class ProjectFileLoader implements IFileLoader {

	/** File extension */
	public static final String EXTENSION = "tsproject";

	/** {@inheritDoc} */
	@Override
	public String loadFile(File file, StorageLayer storageLayer, SpecificationLoader specificationLoader,
			ILockProvider lockProvider) throws IOException {
		// Reading happens outside the try block, so an IOException from reading reaches the caller
		// unwrapped rather than with the load-failure message.
		String projectFile = FileSystemUtils.readFile(file);
		try {
			ProjectConfiguration projectConfiguration = MelnevoVersionContainer.fromXml(projectFile,
					ProjectConfiguration.class, EProjectConfigurationVersion.CURRENT_VERSION, "project configuration");
			// Optional.empty() and the BACKUP initialization reason are passed for every project
			// file, so a project created from a file uses the same reason value as a backup.
			new ProjectCreator(storageLayer, specificationLoader, Optional.empty(),
					ConfigurationInitializationContext.EInitializationReason.BACKUP).createProject(projectConfiguration);

		} catch (InternalServiceException | StorageException | TriggerCompilationException
				| ProjectConfigurationException e) {
			// Only the four listed exception types are wrapped here, with the file named in the
			// message and the original exception kept as the cause.
			throw new IOException("Failed to load project from file: " + file, e);
		}
		return "Successfully loaded: " + file;
	}

}
