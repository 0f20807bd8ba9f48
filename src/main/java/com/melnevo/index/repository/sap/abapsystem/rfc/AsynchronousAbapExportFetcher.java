package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import org.solmerio.engine.index.shared.RepositoryException;

/** Asks the SAP system for the state and the result of an export queued as background unit. */
public class AsynchronousAbapExportFetcher extends AbapRfcFunctionExecuterBase {

	/** The function module returning state and result of a background export. */
	/* package */ static final String RESULT_FUNCTION = "/CQSE/GET_MELNEVO_BG_EXPORT";

	/** Import parameter: the id of the background unit. */
	private static final String IMPORT_PARAMETER_UNIT_ID = "I_UNIT_ID";

	/** Export parameter: whether the unit was aborted. */
	private static final String EXPORT_PARAMETER_IS_ABORTED = "E_IS_ABORTED";

	/** Export parameter: whether the unit finished. */
	private static final String EXPORT_PARAMETER_IS_FINISHED = "E_IS_FINISHED";

	/** Export parameter: whether the result of the export is available. */
	private static final String EXPORT_PARAMETER_HAS_RESULT = "E_HAS_RESULT";

	/** The id of the background unit. */
	private final String functionUnitId;

	/** Constructor. */
	public AsynchronousAbapExportFetcher(String configurationId, AbapSystemDescription abapSystemDescription,
			GlobalSapSystemConnectionOption globalSapOption, String functionUnitId) {
		super(configurationId, RESULT_FUNCTION, abapSystemDescription, globalSapOption);
		this.functionUnitId = functionUnitId;
	}

	/** {@inheritDoc} */
	@Override
	protected void setImportParameters() {
		setImportParameter(IMPORT_PARAMETER_UNIT_ID, functionUnitId);
	}

	/** Asks the SAP system for the state of the background unit. */
	public EScheduledJobState getJobState() throws RepositoryException {
		executeRfcFunction();
		if (getBooleanExportParameter(EXPORT_PARAMETER_IS_ABORTED)) {
			return EScheduledJobState.ABORTED;
		}
		if (getBooleanExportParameter(EXPORT_PARAMETER_IS_FINISHED)) {
			return EScheduledJobState.FINISHED;
		}
		return EScheduledJobState.PENDING;
	}

	/** Fetches the result; returns whether it is available (then see {@link #getZipContent()}). */
	public boolean execute() throws RepositoryException {
		executeRfcFunction();
		return getBooleanExportParameter(EXPORT_PARAMETER_HAS_RESULT);
	}

	/** Returns the ZIP content fetched by {@link #execute()}. */
	public byte[] getZipContent() {
		return getByteArrayExportParameter(SynchronousAbapExportRetriever.EXPORT_PARAMETER_ZIP_CONTENT);
	}
}
