/* Stand-in for SAP JCo (com.sap.conn.jco), which no public Maven repository serves. Only the members that the code calls. */
package com.sap.conn.jco;

/** Stand-in for the JCo destination manager. Without the real JCo library no destination can be obtained. */
public class JCoDestinationManager {

	/** Always fails, as the SAP JCo library is not available. */
	public static JCoDestination getDestination(String destinationName) throws JCoException {
		throw new JCoException("SAP JCo is not available: cannot open destination " + destinationName);
	}
}
