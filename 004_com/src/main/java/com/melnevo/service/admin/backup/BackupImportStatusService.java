/*
 * Serves one backup import status over GET by using the query target as the key into the global
 * backup import status index and serializing the matching entry. The permission and method checks
 * run before the index is opened, so a caller without backup access, or a non-GET request, never
 * reaches the lookup. An unknown key becomes a bad-request error, not an empty response.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.index.backup.read.BackupImportStatusIndex;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * GET BackupImportStatus
 */
@ASolmeRioService(id = "backup-status/", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Provides access to backup statuses.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "BackupImportStatus", description = "Returns the status for the key provided after the slash.")
public class BackupImportStatusService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkBackupAccess();
		query.checkMethod(EHttpMethod.GET);

		BackupImportStatusIndex backupImportSummaryIndex = openGlobalIndex(BackupImportStatusIndex.class, null);

		// The target is used exactly as the service passes it, with no trimming or validation, so
		// it must match a stored key exactly.
		BackupImportStatus summary = backupImportSummaryIndex.getValue(query.getTarget());

		// A missing key is reported as a client error that names the key, so callers can tell a
		// wrong key from a server failure.
		if (summary == null) {
			throw new BadRequestException("No summary found for key: " + query.getTarget());
		}
		return serializeObjectToHttp(summary, query);

	}

}
