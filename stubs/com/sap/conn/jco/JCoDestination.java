/* Stand-in for SAP JCo (com.sap.conn.jco), which no public Maven repository serves. Only the members that the code calls. */
package com.sap.conn.jco;

/** Stand-in for a JCo destination (a connection to an SAP system). */
public interface JCoDestination {

	/** Returns the function repository of the system. */
	JCoRepository getRepository() throws JCoException;

	/** Checks that the SAP system can be reached. */
	void ping() throws JCoException;

	/** Confirms the background unit with the given identifier after it was committed. */
	void confirmFunctionUnit(JCoUnitIdentifier unitIdentifier) throws JCoException;
}
