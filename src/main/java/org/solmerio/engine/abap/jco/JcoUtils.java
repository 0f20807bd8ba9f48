package org.solmerio.engine.abap.jco;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;

import org.solmerio.engine.core.core.SolmeRioException;

/** Helper functions for the SAP Java Connector (JCo). */
public class JcoUtils {

	/** Environment variable naming the directory with the SNC security files (PSE). */
	private static final String SECUDIR_VARIABLE = "SECUDIR";

	/** Returns the JCo destination with the given name. */
	public static JCoDestination getJcoDestination(String destinationName) throws SolmeRioException {
		try {
			return JCoDestinationManager.getDestination(destinationName);
		} catch (JCoException e) {
			throw new SolmeRioException("Could not get JCo destination " + destinationName + ": " + e.getMessage(), e);
		}
	}

	/** Returns the RFC function with the given name from the system of the given destination. */
	public static JCoFunction getJcoFunction(JCoDestination destination, String functionName)
			throws SolmeRioException {
		JCoFunction function;
		try {
			function = destination.getRepository().getFunction(functionName);
		} catch (JCoException e) {
			throw new SolmeRioException("Could not get RFC function " + functionName + ": " + e.getMessage(), e);
		}
		if (function == null) {
			throw new SolmeRioException("RFC function " + functionName + " not found in the SAP system.");
		}
		return function;
	}

	/**
	 * Brings a certificate (PEM) into the single-line form expected by JCo: without the BEGIN/END lines and without
	 * line breaks.
	 */
	public static String formatCertificateInSingleLine(String certificate) {
		if (certificate == null) {
			return null;
		}
		return certificate.replaceAll("-----(BEGIN|END) CERTIFICATE-----", "").replaceAll("\\s", "");
	}

	/** Returns whether the SECUDIR environment variable, needed for SNC connections, is set. */
	public static boolean isSecudirSet() {
		String secudir = System.getenv(SECUDIR_VARIABLE);
		return secudir != null && !secudir.trim().isEmpty();
	}
}
