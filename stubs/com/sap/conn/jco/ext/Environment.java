/* Stand-in for SAP JCo (com.sap.conn.jco), which no public Maven repository serves. Only the members that the code calls. */
package com.sap.conn.jco.ext;

import java.util.Properties;

/** Stand-in for the JCo environment, where the destination data provider is registered. */
public final class Environment {

	/** The registered provider, or <code>null</code>. */
	private static DestinationDataProvider destinationDataProvider;

	/** No instances. */
	private Environment() {
	}

	/**
	 * Registers the provider of the destination properties. Only one provider can be registered.
	 * 
	 * @throws IllegalStateException
	 *             if another provider is registered already.
	 */
	public static synchronized void registerDestinationDataProvider(DestinationDataProvider provider) {
		if (destinationDataProvider != null && destinationDataProvider != provider) {
			throw new IllegalStateException("A destination data provider is registered already");
		}
		destinationDataProvider = provider;
	}

	/** Returns the properties of the destination from the registered provider, or null without provider. */
	public static synchronized Properties getDestinationProperties(String destinationName) {
		if (destinationDataProvider == null) {
			return null;
		}
		return destinationDataProvider.getDestinationProperties(destinationName);
	}
}
