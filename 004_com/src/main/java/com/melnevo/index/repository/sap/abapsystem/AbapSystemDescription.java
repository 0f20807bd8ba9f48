package com.melnevo.index.repository.sap.abapsystem;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.melnevo.index.repository.sap.abapsystem.rfc.JcoDestinationDataProvider;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.jco.JcoUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.AMultilineOption;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.APasswordOption;
import org.solmerio.engine.index.option.AScheduleOption;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.IOptionWithStorageAwareValidation;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Description required to connect to SAP ABAP system. */
@OptionCategory(category = EOptionCategory.SAP, orderingHint = 100)
public class AbapSystemDescription implements IOptionWithStorageAwareValidation {

	/**
	 * Prefix of every destination name built by makeDestination, so names used for validation
	 * connections all start with "VALIDATE_".
	 */
	private static final String JCO_VALIDATION_DESTINATION_PREFIX = "VALIDATE";

	private static final long serialVersionUID = 1L;

	/** Option name to store instances of this class. */
	public static final String OPTION_NAME = "sap.abap.system";

	/** Option description to store instances of this class. */
	public static final String OPTION_DESCRIPTION = "SAP ABAP System Connection";

	/**
	 * Obtain an instance for the given configuration from the given option index,
	 * or <code>null</code> if none is stored.
	 */
	public static AbapSystemDescription getInstanceFromOptionIndex(String configurationId,
			ServerOptionIndex serverOptionIndex) throws StorageException {
		// Checked first so that a missing configuration yields null, which callers test for; the
		// update trigger throws on it.
		if (!ServerOptionRegistry.getInstance().containsOptionValue("server", OPTION_NAME, configurationId,
				serverOptionIndex)) {
			return null;
		}

		return ServerOptionRegistry.getInstance().getServerMultiOption(OPTION_NAME,
				configurationId, AbapSystemDescription.class, serverOptionIndex);
	}

	/**
	 * Returns all stored SAP ABAP system connections by their option index key, e.g.
	 * <code>server:sap.abap.system/ID</code> for the connection with the configuration id <code>ID</code>.
	 */
	public static Map<String, AbapSystemDescription> getAllInstances(ServerOptionIndex serverOptionIndex)
			throws StorageException {
		Map<String, AbapSystemDescription> result = new HashMap<>();
		for (Map.Entry<String, IOption> entry : ServerOptionRegistry
				.getServerMultiOptionAll(OPTION_NAME + "/", serverOptionIndex).entrySet()) {
			if (entry.getValue() instanceof AbapSystemDescription) {
				result.put(entry.getKey(), (AbapSystemDescription) entry.getValue());
			}
		}
		return result;
	}

	/** Enables/disables fetching of data from SAP system. */
	@AOptionFieldDescription(description = "Enable fetching of data from SAP server. If you disable this, only ZIPs are imported. You still need to configure a synchronization schedule to integrate these ZIP files.", dependentOptions = {
			"jcoAshost",
			"jcoSysnr", "jcoR3Name", "jcoMshost", "jcoGroup", "jcoMsserv", "jcoSaprouter", "jcoClient", "jcoUser",
			"jcoPasswd", "isSncEnabled", "x509certificatePath", "includeDefaultCustomNamespace",
			"addtionalCustomNamespaces", "executeFullSynchronizationAsynchronously", "codeInspectorVariantName",
			"codeInspectorVariantUser", "codeInspectorInclude", "codeInspectorExclude", "includeBwObjects",
			"addTestCoverage", "clearTestCoverage" })
	public boolean fetchFromSapSystem = true;

	/** SAP ABAP application server */
	@AOptionFieldDescription(description = "SAP ABAP application server, mandatory for a direct connection")
	public String jcoAshost = "";

	/** SAP instance number */
	@AOptionFieldDescription(description = "Instance number of the SAP ABAP application server (such as '00', formerly 'system number'), mandatory for a direct connection")
	public String jcoSysnr = "00";

	/** SAP system name */
	@AOptionFieldDescription(description = "System ID of the SAP system, mandatory for a logon balancing connection")
	public String jcoR3Name = "";

	/** SAP message server */
	@AOptionFieldDescription(description = "SAP message server, mandatory for a logon balancing connection")
	public String jcoMshost = "";

	/** SAP logon group */
	@AOptionFieldDescription(description = "Group of SAP application servers, mandatory for a logon balancing connection")
	public String jcoGroup = "";

	/** Port of SAP message server */
	@AOptionFieldDescription(description = "SAP message server port, optional for a logon balancing connection. Usually, this is 36xx with xx being the system number.")
	public String jcoMsserv = "";

	/** SAProuter string for receiving through (chain of) SAProuters */
	@AOptionFieldDescription(description = "SAP Router string for connection to systems behind a SAP Router. SAP Router string contains the chain of SAP Routers and their port numbers and has the form: (/H/<host>[/S/<port>])+")
	public String jcoSaprouter = "";

	/** SAP client number */
	@AOptionFieldDescription(description = "SAP client (such as '001'), mandatory logon parameter")
	public String jcoClient = "001";

	/** SAP user name */
	@AOptionFieldDescription(description = "Logon user for password-based authentication")
	public String jcoUser = "";

	/** SAP user password */
	@AOptionFieldDescription(description = "Logon password for password-based authentication")
	@APasswordOption
	public String jcoPasswd = "";

	/** Enable/disable Secure Network Communications (SNC) */
	@AOptionFieldDescription(description = "Enable secure Network Communications (SNC)", dependentOptions = {
			"jcoSncPartnername", "jcoSncMyname", "isSsoEnabledForSnc" })
	public boolean isSncEnabled = false;

	/** SNC name of the communication partner server. */
	@AOptionFieldDescription(description = "SNC name of the communication partner server. For example: p:CN=SNC, O=ACompany, C=EN")
	public String jcoSncPartnername = "";

	/** SNC name of own identity. */
	@AOptionFieldDescription(description = "Own SNC name of the caller. For example: p:CN=MELNEVO, O=ACompany, C=EN")
	public String jcoSncMyname = "";

	/** Enable/disable Single-Sign-On (SSO) mechanism of SNC. */
	@AOptionFieldDescription(description = "Enable the SSO mechanism of SNC. If disabeled user/password must be provieded.")
	public boolean isSsoEnabledForSnc = false;

	/**
	 * Name of file containing an X.509 certificate encoded in Base64. This key will
	 * be then used by SAP JCo.
	 */
	@AOptionFieldDescription(description = "Path to X.509 certificate as logon ticket (*.crt file)")
	public String x509certificatePath = "";

	/** Include all objects in the default custom namepaces? */
	@AOptionFieldDescription(description = "Include objects in default custom namespaces Y.. / Z...")
	public boolean includeDefaultCustomNamespace = true;

	/**
	 * Snnipet of non-default custom namepaces, which will be included in exports.
	 */
	@AOptionFieldDescription(description = "Further custom namespaces to inclucde, e.g. '/ABC/' (separated by commas)")
	public String addtionalCustomNamespaces = "";

	/** Cron scheduling string for incremental processing */
	@AOptionFieldDescription(description = "Schedule incremental code update (code changes are only visible after these updates, e.g. specify '*/10 * * * *' to trigger every 10 minutes)")
	@AScheduleOption(triggerClass = AbapIncrementalSynchronizeTrigger.class)
	public String incrementalSynchronizationSchedule = "";

	/** Cron scheduling string for full processing */
	@AOptionFieldDescription(description = "Schedule full code and Code Inspector results update (for example '0 1 * * *' to trigger full update every night at 01:00)")
	@AScheduleOption(triggerClass = AbapFullSynchronizeTrigger.class)
	public String fullSynchronizationSchedule = "";

	/** Enable/disable asynchronous processing */
	@AOptionFieldDescription(description = "Exceute full update asynchronously by using background RFC (bgRFC) protocol. This is recommended for long lasting exports to avoid timeouts and blocking of Melnevo workers.", dependentOptions = {
			"bgRfcInboundQueue" })
	public boolean executeFullSynchronizationAsynchronously = false;

	/** Name of inbound queue in the ABAP system */
	@AOptionFieldDescription(description = "Name of the inbound queue for bgRFC when asynchronous update is enabeled. The respective queue must be configured in the SAP system (transaction SBGRFCCONF)")
	public String bgRfcInboundQueue = "MELNEVO";

	/** Name of the check variant for Code Inspector. */
	@AOptionFieldDescription(description = "Name of the SAP Code Inspector variant for which findings should be uploaded to Melnevo (optional)")
	public String codeInspectorVariantName = "ZCQSE_MELNEVO_DEFAULT";

	/** User name who owns the variant for Code Inspector. */
	@AOptionFieldDescription(description = "Name of the owner of the SAP Code Inspector variant, if this is not a global variant (leave empty for global variants)")
	public String codeInspectorVariantUser = "";

	/**
	 * Ant-style include pattern (relative to versioning root) for Code Inspector.
	 */
	@AOptionFieldDescription(description = "Code Inspector include specification, only matching objects will be checked by SAP Code Inspector. Specified as list (comma or line separated) of patterns matching against the object path as in Melnevo. Use '**' or '?' as wildcards.")
	@AMultilineOption
	public String codeInspectorInclude = "**.abap";

	/**
	 * Ant-style exclude pattern (relative to versioning root) for Code Inspector.
	 */
	@AOptionFieldDescription(description = "Code Inspector exclude specification, matching objects will not be checked by SAP Code Inspector. Specified as list (comma or line separated) of patterns matching against the object path in Melnevo. Use '**' or '?' as wildcards.")
	@AMultilineOption
	public String codeInspectorExclude = "";

	/** Whether to enable archiving of ZIPs */
	@AOptionFieldDescription(description = "Enable ABAP exports archive.")
	public boolean enableArchive = true;

	/** Include BW objects */
	@AOptionFieldDescription(description = "Include programs generated from BW objects")
	public boolean includeBwObjects = false;

	/** Whether test coverage should be included in incremental exports */
	@AOptionFieldDescription(description = "Include code coverage data in incremental exports, regardless of code changes")
	public boolean addTestCoverage = false;

	/** Whether the COVRES table should be cleared */
	@AOptionFieldDescription(description = "Clear table COVRES after incremental exports")
	public boolean clearTestCoverage = false;

	/** Notes / description for this connection. */
	@AOptionFieldDescription(description = "Description / notes for this connection")
	@AMultilineOption
	public String notes = "";

	/** Obtain content of {@link #x509certificatePath} */
	public String getX509CertificateString() throws IOException {
		// An empty path means no certificate is configured, and null is returned instead of
		// reading a file.
		if (StringUtils.isEmpty(x509certificatePath)) {
			return null;
		}
		String certificate = FileSystemUtils.readFile(new File(x509certificatePath));
		// The single-line form is what validateSncSettings matches against the Base64 pattern.
		certificate = JcoUtils.formatCertificateInSingleLine(certificate);
		return certificate;
	}

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// With fetching disabled only ZIPs are imported, so no connection setting is checked at
		// all.
		if (!fetchFromSapSystem) {
			return null;
		}

		// Exactly one of application server and system id must be set. Equal emptiness means both
		// or neither, e.g. both empty gives true == true. The early return is needed because the
		// branch below picks its checks by which one is set.
		if (jcoAshost.trim().isEmpty() == jcoR3Name.trim().isEmpty()) {
			return "Specify either application server (for direct connection) or SAP system id (for logon balancing connection).";
		}

		// Collects every remaining problem, one per line, so all are reported at once. It stays
		// empty, and null is returned, only if no check adds a message.
		StringJoiner message = new StringJoiner("\n");

		// The check above ensures jcoR3Name is empty here when jcoAshost is set.
		if (isDirectConnection()) {
			validateDirectConnectionSettings(message);
		} else {
			validateLogonBalancedConnectionSettings(message);
		}

		validateSncSettings(message);

		validateLogonSettings(message);

		// Accepts a comma-separated list of names enclosed in slashes, using upper-case letters,
		// digits and '_', e.g. "/ABC/, /X_1/". Lower case, a trailing comma or a blank before a
		// comma is rejected.
		if (!StringUtils.isEmpty(addtionalCustomNamespaces)
				&& !addtionalCustomNamespaces.matches("/[A-Z0-9_]+/(,\\s*/[A-Z0-9_]+/)*")) {
			message.add("Invalid format of custom namspaces list.");
		}

		validateCodeInspectorSettings(message);

		if (message.length() > 0) {
			return message.toString();
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String validate(IStorageInfo storageInfo) throws StorageException {
		if (!fetchFromSapSystem) {
			return null;
		}

		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(storageInfo.getGlobalStorageSystem());
		// Same option key as read by AsynchronousAbapUpdateTrigger; the result may be null if no
		// global settings are stored.
		GlobalSapSystemConnectionOption globalSapOption = ServerOptionRegistry
				.getInstance().getServerOption("sap.abap.global",
						GlobalSapSystemConnectionOption.class, optionIndex);

		// Goes on to the CryptoLib check and a live connection attempt.
		return validate(globalSapOption);
	}

	/**
	 * Validate with SAP CryptoLib library.
	 * 
	 * @see #validate(IStorageInfo)
	 */
	/* package */ String validate(GlobalSapSystemConnectionOption globalSapOption) {
		// Returns before any connection attempt. A missing global option counts as a missing
		// library path when SNC is on, while with SNC off a null global option is passed on to
		// validateConnection.
		if (isSncEnabled && (globalSapOption == null || StringUtils.isEmpty(globalSapOption.jcoSncLibrary.trim()))) {
			return "If SNC is enabled, path to SAP CryptoLib library must be specified in SAP ABAP System Connections - Global Settings";
		}
		return validateConnection(globalSapOption);
	}

	/** Validates the SNC, SSO and certificate settings. */
	private void validateSncSettings(StringJoiner message) {
		// The SNC check only looks at the SECUDIR environment variable of this process.
		if (isSncEnabled && !JcoUtils.isSecudirSet()) {
			message.add(
					"SNC login is enabled, but environment variable SECUDIR is not set. This environment variable must be set to the direcotry holding 'cred_v2' file. ");
		}

		// SSO alone does not switch off password logon; see isPasswordLogon, which requires both
		// flags.
		if (!isSncEnabled && isSsoEnabledForSnc) {
			message.add("Single sign-on requires also to enable Secure Network Communication (SNC)");
		}

		// The certificate is optional; without a path there is nothing further to check.
		if (StringUtils.isEmpty(x509certificatePath)) {
			return;
		}

		File certificateFile = new File(x509certificatePath);
		// Returns early so an unreadable file is never read and only one message is reported for
		// it.
		if (!FileSystemUtils.isReadableFile(certificateFile)) {
			message.add("Certificate file " + x509certificatePath + " is not readable.");
			return;
		}

		try {
			String certificate = getX509CertificateString();
			// The certificate is not null here because the path is non-empty. The pattern allows
			// only the Base64 alphabet with trailing '=' padding, so any whitespace or header line
			// left in the single-line form fails.
			if (!certificate.matches("[A-Za-z0-9+/]+=*")) {
				message.add(x509certificatePath + " is not a Base64 encoded X.509 certificate");
			}
		} catch (IOException e) {
			message.add("IOException occured when trying to access " + x509certificatePath + ": " + e.getMessage());
		}
	}

	/** Validates the Code Inspector variant and include/exclude patterns. */
	private void validateCodeInspectorSettings(StringJoiner message) {
		// A variant needs an include pattern. With the defaults, variant "ZCQSE_MELNEVO_DEFAULT"
		// and include "**.abap", this passes.
		if (!StringUtils.isEmpty(codeInspectorVariantName) && codeInspectorInclude.isEmpty()) {
			message.add(
					"If a Code Inspector variant is specified, also a Code Inspector include pattern must be stated.");
		}
		// A variant owner is meaningful only together with a variant name.
		if (!StringUtils.isEmpty(codeInspectorVariantUser) && StringUtils.isEmpty(codeInspectorVariantName)) {
			message.add("Code Inspector variant user is specified, but no variant name given.");
		}
		// Both lists are parsed only to surface syntax errors; the results are discarded. Separate
		// try blocks let both errors be reported together.
		try {
			AbapUtils.convertAntPatternList(codeInspectorInclude);
		} catch (IllegalArgumentException e) {
			message.add("Error in Code Inspector include pattern list: " + e.getMessage());
		}
		try {
			AbapUtils.convertAntPatternList(codeInspectorExclude);
		} catch (IllegalArgumentException e) {
			message.add("Error in Code Inspector exclude pattern list: " + e.getMessage());
		}
	}

	/** Validates client, user and password. */
	private void validateLogonSettings(StringJoiner message) {
		// Exactly three digits, e.g. "001". Values such as "1" or " 001" are rejected because the
		// value is not trimmed.
		if (!jcoClient.matches("\\d\\d\\d")) {
			message.add("Client must be a three-digit number. ");
		}

		if (isSsoEnabledForSnc) {
			// note: if single-sign-on is enabled no further checks required
			return;
		}

		// Without SSO, user and password are both required and each missing one is reported.
		if (StringUtils.isEmpty(jcoUser)) {
			message.add("User name must not be empty. ");
		}
		if (StringUtils.isEmpty(jcoPasswd)) {
			message.add("Password must not be empty. ");
		}
	}

	/** Validates the settings of a logon balanced connection. */
	private void validateLogonBalancedConnectionSettings(StringJoiner message) {
		// Logon balancing needs system id, group and message server. The message server port is
		// optional and not checked.
		if (jcoR3Name.trim().isEmpty()) {
			message.add("SAP system name is mandatory for logon balanced connection. ");
		}
		if (jcoGroup.trim().isEmpty()) {
			message.add("Group of SAP application servers is mandatory for logon balanced connection. ");
		}
		if (jcoMshost.trim().isEmpty()) {
			message.add("SAP message server is mandatory for logon balanced connection. ");
		}
		if (!jcoAshost.trim().isEmpty()) {
			message.add("Hostname for application server is superfluous for logon balanced connection. ");
		}
		// jcoSysnr defaults to "00", so it must be cleared for a logon balancing connection to
		// pass.
		if (!jcoSysnr.trim().isEmpty()) {
			message.add("Instance number is superfluous for logon balanced connection. ");
		}

	}

	/** Validates the settings of a direct connection. */
	private void validateDirectConnectionSettings(StringJoiner message) {
		if (jcoAshost.trim().isEmpty()) {
			message.add("Hostname for application server is mandatory for direct connection. ");
		}
		// Exactly two digits, e.g. "00"; the value is not trimmed.
		if (!jcoSysnr.matches("\\d\\d")) {
			message.add("Instance number is mandatory for direct connection and must be a two-digit number. ");
		}
		if (!jcoR3Name.trim().isEmpty()) {
			message.add("SAP system name is superfluous for direct connection. ");
		}
		if (!jcoGroup.trim().isEmpty()) {
			message.add("Group of SAP application servers is superfluous for direct connection. ");
		}
		if (!jcoMshost.trim().isEmpty()) {
			message.add("SAP message server superfluous for direct connection. ");
		}

	}

	/** Returns <code>true</code> if this is a direct connection to ABAP application server */
	public boolean isDirectConnection() {
		// Only jcoAshost decides the connection mode; a whitespace-only value counts as empty.
		return !jcoAshost.trim().isEmpty();
	}

	/**
	 * Validate by connecting to remote system and calling
	 * /CQSE/GET_MELNEVO_EXPORT.
	 * 
	 * @return <code>null</code> if validation was successful.
	 */
	private String validateConnection(GlobalSapSystemConnectionOption globalSapOption) {
		// Failing to set properties does not stop the ping attempt; both kinds of error are
		// collected.
		StringJoiner message = new StringJoiner("\n");

		JcoDestinationDataProvider jcoDestinationDataProvider = JcoDestinationDataProvider.getInstance();
		String jcoConnectionName = getDestinationName();
		try {
			// Properties are registered under the same name that getJcoDestination looks up below,
			// so this must come first.
			jcoDestinationDataProvider.setPropertiesFromSystemDescription(jcoConnectionName, this, globalSapOption);
		} catch (RepositoryException e) {
			message.add("Error during setting of JCo properties: " + e.getMessage());
		}
		try {
			JCoDestination destination = JcoUtils.getJcoDestination(jcoConnectionName);
			// Ping first so that an unreachable system or a rejected logon is reported as an
			// access error before the function lookup.
			destination.ping();
			JCoFunction function = JcoUtils.getJcoFunction(destination, "/CQSE/GET_MELNEVO_EXPORT");
			// A null function means the RFC module is not present in the SAP system.
			if (function == null) {
				message.add(
						"RFC function /CQSE/GET_MELNEVO_EXPORT not available in SAP system. Deploy Melnevo connector to SAP system first.");
			}
		} catch (JCoException | SolmeRioException e) {
			message.add("Unable to access SAP system: " + e.getMessage());
		}
		if (message.length() > 0) {
			return message.toString();
		}
		return null;
	}

	/** Returns <code>true</code> if login via password is configured */
	public boolean isPasswordLogon() {
		// Password logon applies unless both SNC and SSO are enabled.
		return !isSncEnabled || !isSsoEnabledForSnc;
	}

	/**
	 * Returns the name of the JCo connection to be used. This string relates to the
	 * JcoDestinationDataProvider.
	 */
	/* package */ String getDestinationName() {
		// Examples: direct "VALIDATE_myhost_00", logon balancing "VALIDATE_msghost_3600". An empty
		// jcoMsserv gives "VALIDATE_msghost_".
		if (isDirectConnection()) {
			return makeDestination(jcoAshost, jcoSysnr);
		}
		return makeDestination(jcoMshost, jcoMsserv);
	}

	/** Merges given parts with other marker strings to get destination ID. */
	private static String makeDestination(String... parts) {
		return Stream.concat(Stream.of(JCO_VALIDATION_DESTINATION_PREFIX), Stream.of(parts))
				.collect(Collectors.joining("_"));
	}

}
