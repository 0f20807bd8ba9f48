package org.solmerio.engine.index.repository.filesystem;

import java.io.File;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.base.RepositoryConnectorDescriptorBase;

/**
 * Base class of the descriptors of connectors that read files from a directory of the local file system: the
 * directory is passed to the connector's processors as parameter "input.dir".
 */
public abstract class FileSystemRepositoryConnectorDescriptorBase extends RepositoryConnectorDescriptorBase {

	/** The directory read. */
	@AConfigExposed(name = "Input directory", description = "The directory of the local file system to read.")
	protected String inputDir;

	/** The description of the connector type. */
	private final String description;

	/** Constructor for a connector type of the given name and description. */
	protected FileSystemRepositoryConnectorDescriptorBase(String name, String description) {
		super(name);
		this.description = description;
	}

	/** Returns the description of the connector type. */
	public String getDescription() {
		return description;
	}

	/** Checks that the input directory exists. */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		if (inputDir == null || !new File(inputDir).isDirectory()) {
			throw new ConnectorValidationException("The input directory " + inputDir + " does not exist.");
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		checkNotEmpty(inputDir, "Input directory");
		super.setCommonParameters(trigger);
		trigger.addBlockParameter("input.dir", inputDir);
	}
}
