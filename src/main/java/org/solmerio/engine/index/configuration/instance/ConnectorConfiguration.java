package org.solmerio.engine.index.configuration.instance;

/**
 * The configuration of a connector in a project: the connector type (its name) and the values of
 * its options. The connector's identifier, which distinguishes several connectors of a project, is
 * kept as option {@value #IDENTIFIER_OPTION}.
 */
public class ConnectorConfiguration extends NamedConfigurableObjectBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Name of the option that holds the connector's identifier. */
	public static final String IDENTIFIER_OPTION = "Repository identifier";

	/** Constructor. The identifier may be null. */
	public ConnectorConfiguration(String type, String identifier) {
		super(type);
		if (identifier != null) {
			setOptionValue(IDENTIFIER_OPTION, identifier);
		}
	}

	/** Constructor for deserialization. */
	@SuppressWarnings("unused")
	private ConnectorConfiguration() {
		super(null);
	}

	/** Returns the connector type (e.g. the readable name of a repository connector). */
	public String getType() {
		return getName();
	}

	/** Returns the connector's identifier, or <code>null</code> if it has none. */
	public String getIdentifier() {
		return getOptionValue(IDENTIFIER_OPTION);
	}
}
