/*
 * Fills the import parameters of an ABAP export function module from the system description and
 * the update mode. The base class calls setImportParameters after it has looked up the function
 * and before it runs it, so every value here goes into that looked-up function. Some parameters
 * are optional: they are written only when the function module declares them, so one executor
 * works with modules that lack them. Flags depend on the update mode: code inspector values are
 * sent only when the mode enables the inspector, and coverage flags only when it includes test
 * coverage.
 */
package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.EUpdateMode;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import org.solmerio.engine.abap.AbapUtils;

/**
* Executes a RFC function module in a SAP system
*/
public abstract class AbapExportRfcFunctionExecutorBase extends AbapRfcFunctionExecuterBase {

	/**
	 * These are the exact import parameter names of the function module. A mismatch makes the JCo
	 * setValue call target a parameter that does not exist.
	 */
	private static final String IMPORT_PARAMETER_EXPORT_CONFIG_ID = "I_EXPORT_CONFIG_ID";
	private static final String IMPORT_PARAMETER_INCLUDE_YZ_NAMESPACE = "I_INCLUDE_YZ_NAMESPACE";
	private static final String IMPORT_PARAMETER_CUSTOM_NAMESPACES = "I_CUSTOM_NAMESPACES";
	private static final String IMPORT_PARAMETER_SCI_VARIANT = "I_SCI_VARIANT";
	private static final String IMPORT_PARAMETER_SCI_USER = "I_SCI_USER";
	private static final String IMPORT_PARAMTER_SCI_INCLUDE_PATTERNS = "I_SCI_INCLUDE_PATTERNS";
	private static final String IMPORT_PARAMTER_SCI_EXCLUDE_PATTERNS = "I_SCI_EXCLUDE_PATTERNS";
	private static final String IMPORT_PARAMETER_IS_FULL_EXPORT = "I_IS_FULL_EXPORT";
	private static final String IMPORT_PARAMETER_INCLUDE_ENHANCMENTS = "I_INCLUDE_ENHANCMENTS";
	private static final String IMPORT_PARAMETER_INCLUDE_BW_OBJECTS = "I_INCLUDE_BW_OBJECTS";
	private static final String IMPORT_PARAMETER_ADD_TEST_COVERAGE = "I_ADD_TEST_COVERAGE";
	private static final String IMPORT_PARAMETER_CLEAR_TEST_COVERAGE = "I_CLEAR_TEST_COVERAGE";

	/**
	 * Sent as I_EXPORT_CONFIG_ID.
	 */
	private final String exportHistoryId;
	private final EUpdateMode updateMode;

	/** Constructor */
	public AbapExportRfcFunctionExecutorBase(String configurationId, String abapRfcFunctionModule,
			AbapSystemDescription abapSystemDescription, GlobalSapSystemConnectionOption globalSapOption,
			String exportHistoryId, EUpdateMode updateMode) {
		// The configurationId becomes the base class's connection name, which keys both the JCo
		// destination and its properties.
		super(configurationId, abapRfcFunctionModule, abapSystemDescription, globalSapOption);

		this.exportHistoryId = exportHistoryId;
		this.updateMode = updateMode;
	}

	/** {@inheritDoc} */
	@Override
	protected void setImportParameters() {
		setImportParameter(IMPORT_PARAMETER_EXPORT_CONFIG_ID, exportHistoryId);
		setImportParameter(IMPORT_PARAMETER_INCLUDE_YZ_NAMESPACE, abapSystemDescription.includeDefaultCustomNamespace);
		// The namespaces are upper-cased before sending, so "zabc" becomes "ZABC".
		setImportParameter(IMPORT_PARAMETER_CUSTOM_NAMESPACES, abapSystemDescription.addtionalCustomNamespaces.toUpperCase());
		// The boolean overload converts the flag with AbapUtils.toAbapBool.
		setImportParameter(IMPORT_PARAMETER_IS_FULL_EXPORT, updateMode.fetchFullExport);

		// When the code inspector is off, none of the I_SCI parameters is written, so the function
		// module keeps its own defaults for them.
		if (updateMode.enableCodeInspector) {
			setImportParameter(IMPORT_PARAMETER_SCI_VARIANT, abapSystemDescription.codeInspectorVariantName);
			setImportParameter(IMPORT_PARAMETER_SCI_USER, abapSystemDescription.codeInspectorVariantUser);

			// only set if the function module declares these parameters
			if (hasImportParameter(IMPORT_PARAMTER_SCI_INCLUDE_PATTERNS)) {
				// Ant-style pattern lists are converted by AbapUtils. Include and exclude patterns
				// are written together whenever the include parameter is declared.
				setImportParameter(IMPORT_PARAMTER_SCI_INCLUDE_PATTERNS,
						AbapUtils.convertAntPatternList(abapSystemDescription.codeInspectorInclude));
				setImportParameter(IMPORT_PARAMTER_SCI_EXCLUDE_PATTERNS,
						AbapUtils.convertAntPatternList(abapSystemDescription.codeInspectorExclude));
			}
		}

		// only set if the function module declares this parameter
		if (hasImportParameter(IMPORT_PARAMETER_INCLUDE_ENHANCMENTS)) {
			// Enhancements are always requested when the module supports the parameter.
			setImportParameter(IMPORT_PARAMETER_INCLUDE_ENHANCMENTS, true);
		}
		setImportParameter(IMPORT_PARAMETER_INCLUDE_BW_OBJECTS, abapSystemDescription.includeBwObjects);

		// Coverage is added or cleared as the system description specifies, but only in update
		// modes that include test coverage.
		if (updateMode.includeTestCoverage) {
			setImportParameter(IMPORT_PARAMETER_ADD_TEST_COVERAGE, abapSystemDescription.addTestCoverage);
			setImportParameter(IMPORT_PARAMETER_CLEAR_TEST_COVERAGE, abapSystemDescription.clearTestCoverage);
		}
	}

}
