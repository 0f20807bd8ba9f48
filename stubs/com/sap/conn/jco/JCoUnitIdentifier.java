/* Stand-in for SAP JCo (com.sap.conn.jco), which no public Maven repository serves. Only the members that the code calls. */
package com.sap.conn.jco;

/** Stand-in for the identifier of a JCo (background) unit. */
public interface JCoUnitIdentifier {

	/** The kinds of units. */
	enum Type {

		/** A queued unit. */
		TYPE_Q
	}

	/** Returns the identifier string. */
	String getID();
}
