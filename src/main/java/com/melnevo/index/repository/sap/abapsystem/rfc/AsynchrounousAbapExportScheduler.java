package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.EUpdateMode;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Queues a full export in the SAP system as background unit (bgRFC); its result is fetched later by
 * {@link AsynchronousAbapExportFetcher}.
 */
public class AsynchrounousAbapExportScheduler extends AbapExportRfcFunctionExecutorBase {

	/** Constructor. */
	public AsynchrounousAbapExportScheduler(String configurationId, AbapSystemDescription abapSystemDescription,
			GlobalSapSystemConnectionOption globalSapOption, String exportHistoryId) {
		super(configurationId, SynchronousAbapExportRetriever.EXPORT_FUNCTION, abapSystemDescription, globalSapOption,
				exportHistoryId, EUpdateMode.FULL);
	}

	/** Queues the export in the configured inbound queue and returns the id of the background unit. */
	public String queueExportJob() throws RepositoryException {
		return executeBackgroundRfcFunctiond(abapSystemDescription.bgRfcInboundQueue);
	}
}
