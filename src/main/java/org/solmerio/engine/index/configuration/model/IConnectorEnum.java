package org.solmerio.engine.index.configuration.model;

/**
 * An enum whose constants denote connectors.
 *
 * @param <E>
 *            the enum type itself
 */
public interface IConnectorEnum<E extends Enum<E> & IConnectorEnum<E>> {

	/** Returns the name of the constant (see {@link Enum#name()}). */
	String name();

	/** Returns the name of the connector as shown to users and used as connector type. */
	String getReadableName();
}
