package org.solmerio.engine.service.resource;

import java.nio.charset.StandardCharsets;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class for services offering the content of an element of the current
 * project as file download. Subclasses decide how text and binary content is
 * turned into the downloaded bytes.
 */
public abstract class SourceCodeDownloadServiceBase extends ApiBase {

	/**
	 * Returns the download of the element with the given uniform path, read
	 * with the given history access option.
	 * 
	 * @throws NotFoundException
	 *             if there is no such element.
	 */
	protected Response doGetCode(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws BadRequestException, NotFoundException, StorageException {
		TokenElementInfo element = ResourceServiceUtils
				.openContentIndex(uniformPath.toString(), historyAccessOption, getProjectStorageSystem())
				.getValue(uniformPath);
		byte[] content;
		if (element != null) {
			content = processTokenElement(element).getBytes(StandardCharsets.UTF_8);
		} else {
			content = processBinaryElement(readBinaryElement(uniformPath, historyAccessOption));
		}
		return ResponseUtils.getFileDownloadResponse(content, MediaType.APPLICATION_OCTET_STREAM_TYPE,
				uniformPath.getLastSegment());
	}

	/** Reads the binary content of the element or throws a {@link NotFoundException}. */
	private byte[] readBinaryElement(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		byte[] binary = null;
		if (projectIndexExists(BinaryElementIndex.INDEX_NAME)) {
			binary = openProjectIndex(BinaryElementIndex.class, historyAccessOption).getValue(uniformPath.toString());
		}
		if (binary == null) {
			throw new NotFoundException("No file available at " + uniformPath);
		}
		return binary;
	}

	/** Returns the downloaded text for the given (text) element. */
	protected abstract String processTokenElement(TokenElementInfo tokenElement);

	/** Returns the downloaded bytes for the given binary content. */
	protected abstract byte[] processBinaryElement(byte[] binaryResult) throws BadRequestException;
}
