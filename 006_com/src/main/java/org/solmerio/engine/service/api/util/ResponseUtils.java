package org.solmerio.engine.service.api.util;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Utilities for working with {@link Response} objects. */
public class ResponseUtils {

	/** Return a {@link Response} to download the specified entity as a file with a sanitized name. */
	public static Response getFileDownloadResponse(Object entity, MediaType contentType, String fileName) {
		StringBuilder downloadFileName = new StringBuilder();
		String filenameWithoutExtension = FileSystemUtils.getFilenameWithoutExtension(fileName);
		downloadFileName.append(FileSystemUtils.toSafeFilename(filenameWithoutExtension));

		String extension = FileSystemUtils.getFileExtension(fileName);
		if (extension != null) {
			downloadFileName.append('.').append(FileSystemUtils.toSafeFilename(extension));
		}

		return Response.ok(entity, contentType)
				.header("Content-Disposition", "attachment; filename = \"" + downloadFileName.toString() + "\"")
				.build();
	}

}
