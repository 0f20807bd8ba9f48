/* Stand-in for SAP JCo (com.sap.conn.jco), which no public Maven repository serves. Only the members that the code calls. */
package com.sap.conn.jco.ext;

import java.util.Properties;

/** Stand-in for the provider of the connection properties of JCo destinations. */
public interface DestinationDataProvider {

	/** Returns the properties of the destination with the given name. */
	Properties getDestinationProperties(String destinationName);

	/** Sets the listener to inform of changed destinations. */
	void setDestinationDataEventListener(DestinationDataEventListener listener);

	/** Returns whether the provider informs a listener of changed destinations. */
	boolean supportsEvents();
}
