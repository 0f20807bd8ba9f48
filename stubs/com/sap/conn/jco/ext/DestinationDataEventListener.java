/* Stand-in for SAP JCo (com.sap.conn.jco), which no public Maven repository serves. Only the members that the code calls. */
package com.sap.conn.jco.ext;

/** Stand-in for the listener that a {@link DestinationDataProvider} informs of changed destinations. */
public interface DestinationDataEventListener {
}
