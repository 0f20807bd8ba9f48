/*
 * Lists backup imports over GET as small summaries built from the global backup import status
 * index. All entries are read, each key and status pair is turned into a summary of key, start
 * timestamp and status, and at most MAX_RESULTS of them are serialized. The same backup-access and
 * method checks used for a single status run first.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.index.backup.read.BackupImportStatusIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * GET list of BackupImportSummary
 */
@ASolmeRioService(id = "backup-import-summary", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Provides access to backup summaries.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<BackupImportSummary>", description =
		"Returns" + " the list of 10 most recent backups.")
public class BackupImportSummaryListService extends SolmeRioServiceBase {

	// Upper bound on returned summaries; the cut keeps the first entries in the order
	// getAllEntries yields them and does no sorting of its own.
	static final int MAX_RESULTS = 10;

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkBackupAccess();
		query.checkMethod(EHttpMethod.GET);
		PairList<String, BackupImportStatus> allEntries =
				openGlobalIndex(BackupImportStatusIndex.class, null).getAllEntries();

		List<BackupImportSummary> summaries = new ArrayList<>();
		// Converts every entry before truncating, so each status must have a start date even if it
		// falls outside the returned ten.
		allEntries.forEach((entryKey, status) -> summaries.add(new BackupImportSummary(entryKey, status)));

		// Math.min keeps subList in range: with 4 entries this is subList(0, 4), with 15 it is
		// subList(0, 10), and with none it yields an empty list.
		return serializeObjectToHttp(summaries.subList(0, Math.min(summaries.size(), MAX_RESULTS)), query);
	}

	// Has no getters; its fields reach the client only through serializeObjectToHttp, so renaming
	// a field changes the response shape.
	@ExportToJavaScript
	public static class BackupImportSummary {

		private final String key;
		private final long startTimestamp;
		private final EBackupStatus status;

		private BackupImportSummary(String key, BackupImportStatus importStatus) {
			this.key = key;
			// The start date is kept as the numeric value from getTime() rather than as the date
			// object itself.
			this.startTimestamp = importStatus.getStartDate().getTime();
			this.status = importStatus.getStatus();
		}
	}
}
