/* Stand-in for SAP JCo (com.sap.conn.jco), which no public Maven repository serves. Only the members that the code calls. */
package com.sap.conn.jco;

/** Stand-in for a JCo function (an RFC function module). */
public interface JCoFunction {

	/** Returns the name of the function. */
	String getName();
}
