/* Stand-in for SAP JCo (com.sap.conn.jco), which no public Maven repository serves. Only the members that the code calls. */
package com.sap.conn.jco;

/** Stand-in for a JCo function (an RFC function module). */
public interface JCoFunction {

	/** Returns the name of the function. */
	String getName();

	/** Executes the function synchronously in the given destination. */
	void execute(JCoDestination destination) throws JCoException;

	/** Returns the import parameters (the input of the function). */
	JCoParameterList getImportParameterList();

	/** Returns the export parameters (the output of the function). */
	JCoParameterList getExportParameterList();
}
