/* Stand-in for SAP JCo (com.sap.conn.jco), which no public Maven repository serves. Only the members that the code calls. */
package com.sap.conn.jco;

/** Stand-in for a field of a JCo record, e.g. one parameter of a function. */
public interface JCoField {

	/** Returns the name of the field. */
	String getName();
}
