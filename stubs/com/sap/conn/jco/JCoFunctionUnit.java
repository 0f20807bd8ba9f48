/* Stand-in for SAP JCo (com.sap.conn.jco), which no public Maven repository serves. Only the members that the code calls. */
package com.sap.conn.jco;

/** Stand-in for a JCo background unit: functions that are executed together, in the order of a queue. */
public interface JCoFunctionUnit {

	/** Adds a function to the unit. */
	void addFunction(JCoFunction function) throws JCoException;

	/** Adds the name of a queue the unit is executed in. */
	void addQueueName(String queueName) throws JCoException;

	/** Returns the identifier of the unit. */
	JCoUnitIdentifier getIdentifier();

	/** Commits the unit to the given destination. */
	void commit(JCoDestination destination) throws JCoException;
}
