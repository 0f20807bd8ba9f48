/*
 * Reads a file from the server's file system and returns its text as a formatted token element, so
 * a client can view the file's content. The request target is used as the file path, the language
 * is derived from that same path, and the element carries an empty token list. It uses the same
 * access gate as the status service but has global rather than project scope.
 */
package com.melnevo.service.audit.xclones;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Service for returning a file from disk for melnevo to download it.
 */
@ASolmeRioService(id = "external-x-clone-file", scopes = { ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service returning a file from disk.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "TokenElementInfo", description = "Returns the file content.")
public class ExternalXCloneFileService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		ExternalXCloneStatusService.checkLocalFileAccessForAuditXClones(getPermissions());

		query.checkMethod(EHttpMethod.GET);

		String path = query.getTarget();
		try {
			// The file is always decoded as UTF-8, whatever its real encoding, and a missing or
			// unreadable file raises IOException.
			String content = FileSystemUtils.readFileUTF8(new File(path));
			FormattedTokenElementInfo element = new FormattedTokenElementInfo(
					new TokenElementInfo(path, ELanguage.fromPath(path), content, Collections.emptyList()));
			return serializeObjectToHttp(element, query);
		} catch (IOException e) {
			// Any read failure is reported as a bad request that names the path and the cause,
			// rather than as a server error.
			throw new BadRequestException("File not found: " + path + ": " + e.getMessage(), e);
		}
	}

}
