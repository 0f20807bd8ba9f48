/* Stand-in for SAP JCo (com.sap.conn.jco), which no public Maven repository serves. Only the members that the code calls. */
package com.sap.conn.jco;

/** Stand-in for a JCo function repository. */
public interface JCoRepository {

	/** Returns the function with the given name, or null if it does not exist. */
	JCoFunction getFunction(String functionName) throws JCoException;
}
