/*
 * Describes the plain file-system connector to project configuration. It gives the display name
 * and text, names the change-retriever and content-updater processor classes, and adds a
 * per-repository cache index. setCommonParameters and createIndexes build the same name,
 * repositoryIdentifier plus "-fs-cache", so the fs-cache parameter points at the index that is
 * created; for identifier repo1 both yield repo1-fs-cache.
 */
package org.solmerio.engine.index.repository.filesystem;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;

/** Repository connector for the {@link FileSystemRepositoryConnector}. */
public class FileSystemRepositoryConnectorDescriptor extends
		FileSystemRepositoryConnectorDescriptorBase {

	/** Constructor. */
	public FileSystemRepositoryConnectorDescriptor() {
		// Display name and description for this connector type; autoExpose runs only after the
		// base constructor has stored them.
		super("File System",
				"Reads files from a directory in the local file system.");
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return FileSystemChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return FileSystemContentUpdater.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger)
			throws ProjectConfigurationException {
		super.setCommonParameters(trigger);

		// Must match the name used in createIndexes, or the fs-cache parameter would refer to an
		// index that was never created.
		trigger.renameIndex("fs-cache", repositoryIdentifier
				+ "-" + "fs-cache");
	}

	/** {@inheritDoc} */
	@Override
	protected void createIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		super.createIndexes(proxy);

		proxy.createProjectIndex(
				FileSystemCacheIndex.class,
				repositoryIdentifier + "-" + "fs-cache");
	}
}
