/*
 * Adapts the generic content updater to Bitbucket Cloud: the connection it reads through comes
 * from the connector in its public parameter field, which can be configured before use.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Content updater for Bitbucket Cloud repositories, reading through a {@link BitbucketCloudRepositoryConnector}. */
@ASolmeRioProcessor(description = "Content updater for Bitbucket Cloud")
public class BitbucketCloudContentUpdater extends RepositoryContentUpdaterBase {

	/** {@link BitbucketCloudRepositoryConnector} */
	@ASolmeRioParameterObject
	public BitbucketCloudRepositoryConnector connector = new BitbucketCloudRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The connector is asked on every call, so changes to its settings take effect on the next
		// connection; the updater's own logger is handed over.
		return connector.createConnection(getLogger());
	}
}
