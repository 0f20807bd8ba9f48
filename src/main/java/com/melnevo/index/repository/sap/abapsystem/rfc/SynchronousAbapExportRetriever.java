package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.EUpdateMode;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import org.solmerio.engine.index.shared.RepositoryException;

/** Calls the export function of the SAP system and returns the exported ZIP at once. */
public class SynchronousAbapExportRetriever extends AbapExportRfcFunctionExecutorBase {

	/** The export function module in the SAP system. */
	/* package */ static final String EXPORT_FUNCTION = "/CQSE/GET_MELNEVO_EXPORT";

	/** Export parameter holding the ZIP content of the export. */
	/* package */ static final String EXPORT_PARAMETER_ZIP_CONTENT = "E_ZIP_CONTENT";

	/** Constructor. */
	public SynchronousAbapExportRetriever(String configurationId, AbapSystemDescription abapSystemDescription,
			GlobalSapSystemConnectionOption globalSapOption, String exportHistoryId, EUpdateMode updateMode) {
		super(configurationId, EXPORT_FUNCTION, abapSystemDescription, globalSapOption, exportHistoryId, updateMode);
	}

	/** Executes the export and returns the ZIP content, which is empty or null if nothing changed. */
	public byte[] getZipContent() throws RepositoryException {
		executeRfcFunction();
		return getByteArrayExportParameter(EXPORT_PARAMETER_ZIP_CONTENT);
	}
}
