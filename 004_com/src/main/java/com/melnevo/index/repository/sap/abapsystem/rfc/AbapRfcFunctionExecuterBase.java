/*
 * Runs an RFC function module against a JCo destination. Both execute methods follow the same
 * steps. They push the system's connection properties into the provider singleton, resolve the
 * destination by connection name, and look up the function. They then let the subclass fill the
 * import parameters, and finally execute the function either directly or as a queued background
 * unit. The function field is shared state. The import setters only work during
 * setImportParameters, and the export getters only after an execute method has run.
 */
package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionUnit;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.jco.JcoUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Executes a RFC function module in a SAP system
 */
public abstract class AbapRfcFunctionExecuterBase {

	protected final AbapSystemDescription abapSystemDescription;
	protected final GlobalSapSystemConnectionOption globalSapOption;

	/**
	 * Null until an execute method has looked up the function. Each execute call replaces it, so
	 * export getters read from the most recent call.
	 */
	private JCoFunction function;

	private final String functionName;

	private String connectionName;

	/** Constructor */
	public AbapRfcFunctionExecuterBase(String connectionName, String functionName,
			AbapSystemDescription abapSystemDescription, GlobalSapSystemConnectionOption globalSapOption) {
		this.connectionName = connectionName;
		this.functionName = functionName;
		this.abapSystemDescription = abapSystemDescription;
		this.globalSapOption = globalSapOption;
	}

	/**
	 * A lookup failure is rethrown as RepositoryException with a message that names the
	 * connection.
	 */
	public JCoDestination getDestination() throws RepositoryException {
		try {
			return JcoUtils.getJcoDestination(connectionName);
		} catch (SolmeRioException e) {
			throw new RepositoryException("Could not access SAP JCo connection " + connectionName);
		}
	}

	/** Executes the RFC function in the target SAP system. */
	public void executeRfcFunction() throws RepositoryException {
		// The properties must be registered before the destination is resolved, so JCo connects
		// with the current description instead of older settings.
		JcoDestinationDataProvider.getInstance().setPropertiesFromSystemDescription(
				connectionName, abapSystemDescription, globalSapOption);

		JCoDestination destination = getDestination();

		try {
			function = JcoUtils.getJcoFunction(destination, functionName);
		} catch (SolmeRioException e) {
			throw new RepositoryException("Error when accessing RFC function", e);
		}

		// This runs after the lookup, because the setters write into the import parameter list of
		// the function just looked up.
		setImportParameters();

		try {
			function.execute(destination);
		} catch (JCoException e) {
			throw new RepositoryException("Error during executing ABAP function " + function.getName(), e);
		}
	}

	/**
	 * Executes the RFC function in the target SAP system as a background unit
	 * and returns the corresponding unit identifier.
	 */
	public String executeBackgroundRfcFunctiond(String queueName) throws RepositoryException {
		JcoDestinationDataProvider.getInstance().setPropertiesFromSystemDescription(
				connectionName, abapSystemDescription, globalSapOption);

		JCoDestination destination = getDestination();

		try {
			function = JcoUtils.getJcoFunction(destination, functionName);
		} catch (SolmeRioException e) {
			throw new RepositoryException("Error when accessing RFC function", e);
		}

		setImportParameters();

		try {
			// The function is wrapped in a background unit and added to the given queue. Its
			// identifier is read before the commit so that it can be returned to the caller. After
			// the commit, the unit is confirmed with type TYPE_Q.
			JCoFunctionUnit functionUnit = JCo.createFunctionUnit(JCo.createBackgroundUnitAttributes());
			functionUnit.addFunction(function);
			functionUnit.addQueueName(queueName);
			String unitIdentifier = functionUnit.getIdentifier().getID();
			functionUnit.commit(destination);

			destination.confirmFunctionUnit(JCo.createUnitIdentifier(unitIdentifier, JCoUnitIdentifier.Type.TYPE_Q));

			return unitIdentifier;
		} catch (JCoException e) {
			throw new RepositoryException("Error during executing ABAP function " + function.getName(), e);
		}
	}

	public byte[] getByteArrayExportParameter(String parameterName) {
		return function.getExportParameterList().getByteArray(parameterName);
	}

	public boolean getBooleanExportParameter(String parameterName) {
		// The exported value is a character that AbapUtils.toBoolean turns into a boolean.
		return AbapUtils.toBoolean(function.getExportParameterList().getChar(parameterName));
	}

	public int getIntExportParameter(String parameterName) {
		return function.getExportParameterList().getInt(parameterName);
	}

	/** Sets the import parameters of the function before it is executed. */
	protected abstract void setImportParameters() throws RepositoryException;

	protected void setImportParameter(String name, String value) {
		function.getImportParameterList().setValue(name, value);
	}

	protected void setImportParameter(String name, boolean value) {
		// ABAP has no boolean type, so the flag is converted with AbapUtils.toAbapBool before it
		// is sent.
		function.getImportParameterList().setValue(name, AbapUtils.toAbapBool(value));
	}

	protected void setImportParameter(String name, int value) {
		function.getImportParameterList().setValue(name, value);
	}

	protected boolean hasImportParameter(String name) {
		// Scans the declared import parameters for an exact, case-sensitive name match. It returns
		// false if none matches.
		for (JCoField parameter : function.getImportParameterList()) {
			if (parameter.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

}
