/*
 * Supplies the engine's content updating with a TFS repository connection, built exactly as the
 * change retriever builds its own, through a TfsRepositoryConnector field marked as a parameter
 * object, so both read the repository the same way.
 */
package com.melnevo.index.repository.tfs;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Content updater for TFS version control. */
@ASolmeRioProcessor(description = "Content updater for TFS")
public class TfsContentUpdater extends RepositoryContentUpdaterBase {

	/** The repository connector. */
	@ASolmeRioParameterObject
	public TfsRepositoryConnector connector = new TfsRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Throws a RepositoryException when no account credentials are configured; the created
		// connection logs through this processor's logger.
		return connector.createConnection(getLogger());
	}
}
