package org.solmerio.engine.index.configuration.model;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of connectors (to repositories, issue trackers, ...) that can be configured for a
 * project. Its options are the fields annotated with {@link AConfigExposed}; it configures the
 * project (e.g. creates the triggers importing the data).
 */
public abstract class ConnectorDescriptorBase extends AnalysisConfigurationBase {

	/** The name of the connector type. */
	private final String name;

	/** The id of the project the connector belongs to, or null. */
	private String projectId;

	/** Constructor for a connector of the given type. */
	protected ConnectorDescriptorBase(IConnectorEnum<?> connectorType) {
		this(connectorType.getReadableName());
	}

	/** Constructor for a connector type of the given name. */
	protected ConnectorDescriptorBase(String name) {
		this.name = name;
		autoExpose();
	}

	/** Returns the name of the connector type. */
	public String getName() {
		return name;
	}

	/** Sets the id of the project the connector belongs to. */
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	/** Returns the id of the project the connector belongs to, or null. */
	public String getProjectId() {
		return projectId;
	}

	/**
	 * Returns the identifier of the connector (the value of its option
	 * {@value ConnectorConfiguration#IDENTIFIER_OPTION}), or null if it has none.
	 */
	public String getIdentifier() {
		ConfigOptionDescriptorBase option = getOptionByName(ConnectorConfiguration.IDENTIFIER_OPTION);
		if (option == null || option.getValue() == null) {
			return null;
		}
		return option.getValue().toString();
	}

	/**
	 * Checks the settings of the connector (e.g. that the repository can be reached). Does nothing
	 * by default.
	 *
	 * @throws ConnectorValidationException
	 *             if the settings are invalid
	 */
	public void validate() throws ConnectorValidationException {
		// nothing to check by default
	}

	/**
	 * Stores data of the connector in the project's storage after the project was created. Does
	 * nothing by default.
	 */
	public void storeConfigurationData(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// nothing to store by default
	}
}
