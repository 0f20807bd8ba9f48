/*
 * Serves the source code of a single resource in anonymized form through a JAX-RS path, reusing
 * the download logic of the shared base class. getCode turns the optional commit into a history
 * access option and hands it to the base download method, while the two protected overrides
 * replace how token-based and binary content is processed.
 */
package org.solmerio.engine.service.resource;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service returning the anonymized code of a resource.
 */
@Path("api/projects/{project}/anonymized-source-code-download/"
		+ "{uniformPath: .*}")
public class AnonymizedSourceCodeDownloadService extends
		SourceCodeDownloadServiceBase implements
		IAnonymizedSourceCodeDownloadServiceApi {

	/** {@inheritDoc} */
	@Override
	public Response getCode(UniformPath uniformPath,
			UnresolvedCommitDescriptor commit)
			throws BadRequestException, NotFoundException, StorageException {
		// The requested commit is resolved to a history access option first, so the base class
		// reads the file at that point in history.
		return doGetCode(uniformPath, determineHistoryOption(commit));
	}

	/** {@inheritDoc} */
	@Override
	protected String processTokenElement(TokenElementInfo tokenElement) {
		// Token-based content is rendered with the anonymized representation of the debug service
		// instead of its plain text.
		return TokenElementDebugService.buildRepresentation(tokenElement,
				TokenElementDebugService.ERepresentation.ANONYMIZED);
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] processBinaryElement(byte[] binaryResult)
			throws BadRequestException {
		// Binary content has no tokens to anonymize, so any binary file is answered with a 400 Bad
		// Request instead of returning its bytes.
		throw new BadRequestException("Binary source files cannot be anonymized");
	}
}
