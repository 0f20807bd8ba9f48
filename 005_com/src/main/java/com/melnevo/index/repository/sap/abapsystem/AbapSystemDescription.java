/*
 * Holds the connection, namespace, schedule and export settings of one SAP ABAP system as public
 * option fields, and checks them in validate(). validate() first decides between a direct and a
 * logon-balancing connection by whether the application server is set, collects every format
 * problem for that mode plus the logon fields into one message, and only when that message is
 * empty tries a live JCo connection. A null result means the settings passed every check,
 * including the connection test.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;

import org.solmerio.engine.abap.util.JcoUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.option.APasswordOption;
import org.solmerio.engine.index.option.AScheduleOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Store the location and connection properties for an abap system as an option
 * object.
 */
public class AbapSystemDescription implements IOption {

	private static final long serialVersionUID = 1L;

	/** Option name */
	public static final String OPTION_NAME = "sap.abap.system";

	/** Detailed option description */
	public static final String OPTION_DESCRIPTION = "SAP ABAP System Connection";

	@AOptionFieldDescription(description = "SAP ABAP application server, mandatory for a direct connection")
	public String jcoAshost = "";

	@AOptionFieldDescription(description = "Instance number of the SAP ABAP application server (such as '00', formerly 'system number'), mandatory for a direct connection")
	public String jcoSysnr = "00";

	@AOptionFieldDescription(description = "System ID of the SAP system, mandatory for a logon balancing connection")
	public String jcoR3Name = "";

	@AOptionFieldDescription(description = "SAP message server, mandatory for a logon balancing connection")
	public String jcoMshost = "";

	@AOptionFieldDescription(description = "Group of SAP application servers, mandatory for a logon balancing connection")
	public String jcoGroup = "";

	@AOptionFieldDescription(description = "SAP message server port, optional for a logon balancing connection. Usually, this is 36xx with xx being the system number.")
	public String jcoMsserv = "";

	@AOptionFieldDescription(description = "SAP Router string for connection to systems behind a SAP Router. SAP Router string contains the chain of SAP Routers and their port numbers and has the form: (/H/<host>[/S/<port>])+")
	public String jcoSaprouter = "";

	@AOptionFieldDescription(description = "SAP client (such as '001'), mandatory logon parameter")
	public String jcoClient = "001";

	@AOptionFieldDescription(description = "Logon user for password-based authentication")
	public String jcoUser = "";

	@APasswordOption
	@AOptionFieldDescription(description = "Logon password for password-based authentication")
	public String jcoPasswd = "";

	@AOptionFieldDescription(description = "Include objects in default custom namespaces Y.. / Z...")
	public boolean includeDefaultCustomNamespace = true;

	@AOptionFieldDescription(description = "Further custom namespaces to inclucde, e.g. '/ABC/' (separated by commas)")
	public String addtionalCustomNamespaces = "";

	@AOptionFieldDescription(description = "Schedule incremental code update (code changes are only visible after these updates, e.g. specify '*/10 * * * *' to trigger every 10 minutes)")
	@AScheduleOption(triggerClass = AbapIncrementalSynchronizeTrigger.class)
	public String incrementalSynchronizationSchedule = "";

	@AOptionFieldDescription(description = "Overlap time span for incrmental code upate (in seconds)")
	public int overlapTimeSpan = 5;

	@AOptionFieldDescription(description = "Schedule full code and Code Inspector results update (for example '0 1 * * *' to trigger full update every night at 01:00)")
	@AScheduleOption(triggerClass = AbapFullSynchronizeTrigger.class)
	public String fullSynchronizationSchedule = "";

	/**
	 * When true, AbapSynchronizeTriggerBase moves each processed export zip to the archive
	 * directory; when false it deletes the zip after import.
	 */
	@AOptionFieldDescription(description = "Enbale ABAP exports archive.")
	public boolean enableArchive = true;

	@AOptionFieldDescription(description = "Include programs generated from BW objects")
	public boolean includeBwObjects = false;

	@AOptionFieldDescription(description = "Include code coverage data, regardless of code changes")
	public boolean addTestCoverage = false;

	@AOptionFieldDescription(description = "Clear table SCOV after the export")
	public boolean clearTestCoverage = false;

	/** JCO connection name used for validation of SAP connection settings */
	private static final String JCO_CONNECTION_NAME_FOR_VALIDATION = "VALIDATE_SETTING";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Equal emptiness means both fields are set or both are blank, which are both rejected;
		// for example ashost "host1" together with R3 name "ABC" fails here before any other check
		// runs.
		if (jcoAshost.trim().isEmpty() == jcoR3Name.trim().isEmpty()) {
			return "Specify either application server (for direct connection) or SAP system id (for logon balancing connection).";
		}
		// Messages are appended rather than returned one by one, so the user sees all problems at
		// once; each ends in a space to keep them separated.
		StringBuilder message = new StringBuilder();
		if (isDirectConnection()) {
			validateDirectConnectionSettings(message);
		} else {
			validateLogonBalancedConnectionSettings(message);
		}
		validateLogonSettings(message);
		// The list must be uppercase namespaces wrapped in slashes, so "/ABC/, /X_1/" passes while
		// "ABC" or "/abc/" fails; an empty value skips the check.
		if (!StringUtils.isEmpty(addtionalCustomNamespaces)
				&& !addtionalCustomNamespaces.matches("/[A-Z0-9_]+/(,\\s*/[A-Z0-9_]+/)*")) {
			message.append("Invalid format of custom namspaces list.");
		}
		// Any format problem returns here, so no network connection is tried with settings already
		// known to be malformed.
		if (message.length() > 0) {
			return message.toString();
		}
		// Reached only with well-formed settings; its null result signals success to the caller.
		return validateConnection();
	}

	/**
	 * Validation rules for SAP logon settings
	 */
	private void validateLogonSettings(StringBuilder message) {
		// matches() needs the whole string to fit, so "001" passes but "1" or "0011" fails.
		if (!jcoClient.matches("\\d\\d\\d")) {
			message.append("Client must be a three-digit number. ");
		}
		if (StringUtils.isEmpty(jcoUser)) {
			message.append("User name must not be empty. ");
		}
		if (StringUtils.isEmpty(jcoPasswd)) {
			message.append("Password must not be empty. ");
		}
	}

	/**
	 * Validation rules for logon balancing connection
	 */
	private void validateLogonBalancedConnectionSettings(StringBuilder message) {
		if (jcoR3Name.trim().isEmpty()) {
			message.append("SAP system name is mandatory for logon balanced connection. ");
		}
		if (jcoGroup.trim().isEmpty()) {
			message.append("Group of SAP application servers is mandatory for logon balanced connection. ");
		}
		if (jcoMshost.trim().isEmpty()) {
			message.append("SAP message server is mandatory for logon balanced connection. ");
		}
		if (!jcoAshost.trim().isEmpty()) {
			message.append("Hostname for application server is superfluous for logon balanced connection. ");
		}
		// Because jcoSysnr defaults to "00", a logon-balancing setup fails here until the instance
		// number is cleared.
		if (!jcoSysnr.trim().isEmpty()) {
			message.append("Instance number is superfluous for logon balanced connection. ");
		}
	}

	/**
	 * Validation rules for direct connection
	 */
	private void validateDirectConnectionSettings(StringBuilder message) {
		if (jcoAshost.trim().isEmpty()) {
			message.append("Hostname for application server is mandatory for direct connection. ");
		}
		// Unlike the other checks this one is not trimmed, so " 00" fails while "00" passes.
		if (!jcoSysnr.matches("\\d\\d")) {
			message.append("Instance number is mandatory for direct connection and must be a two-digit number. ");
		}
		if (!jcoR3Name.trim().isEmpty()) {
			message.append("SAP system name is superfluous for direct connection. ");
		}
		if (!jcoGroup.trim().isEmpty()) {
			message.append("Group of SAP application servers is superfluous for direct connection. ");
		}
		if (!jcoMshost.trim().isEmpty()) {
			message.append("SAP message server superfluous for direct connection. ");
		}
	}

	/**
	 * Is this a direct connection to an ABAP application server?
	 * <p>
	 * We consider the existence of an application server name as the main
	 * characteristic of a direct connection while precedence is given to direct
	 * connection in case both type of parameters are filled.
	 */
	public boolean isDirectConnection() {
		// Trimming makes a whitespace-only host count as empty, matching the emptiness test in
		// validate().
		return !jcoAshost.trim().isEmpty();
	}

	/**
	 * Tries to connect to SAP system to ensure correct settings
	 */
	private String validateConnection() {
		String message = null;

		MelnevoJcoDestinationDataProvider jcoDestinationDataProvider = MelnevoJcoDestinationDataProvider
				.getInstance();
		// The properties must be registered under the fixed validation name before the destination
		// lookup below, which resolves the destination by that same name.
		jcoDestinationDataProvider.setPropertiesFromSystemDescription(JCO_CONNECTION_NAME_FOR_VALIDATION, this);

		try {
			JCoDestination destination = JcoUtils.getJcoDestination(JCO_CONNECTION_NAME_FOR_VALIDATION);
			// Pinging first checks that the system is reachable and accepts the logon before the
			// export function is looked up.
			destination.ping();

			// check for export function
			JCoFunction exportFunction = JcoUtils.getJcoFunction(destination, "/CQSE/GET_MELNEVO_EXPORT");

			// A null function means the connection worked but the export RFC is not installed,
			// which is reported separately from connection failures.
			if (exportFunction == null) {
				message = "RFC function /CQSE/GET_MELNEVO_EXPORT not available in SAP system. Deploy Melnevo connector to SAP system first.";
			}
		} catch (JCoException | SolmeRioException e) {
			// Connection and lookup failures from JCo and the engine both become a message, so
			// validate() reports them instead of throwing.
			message = "Unable to access SAP system: " + e.getMessage();
		}

		return message;
	}

}
