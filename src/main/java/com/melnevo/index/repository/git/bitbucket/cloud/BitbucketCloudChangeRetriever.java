/*
 * Adapts the generic change retriever to Bitbucket Cloud: its only specific step is creating the
 * connection, which it leaves to the connector held in a public, configurable parameter field.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Change retriever for Bitbucket Cloud repositories, reading through a {@link BitbucketCloudRepositoryConnector}. */
@ASolmeRioProcessor(description = "Change retriever for Bitbucket Cloud")
public class BitbucketCloudChangeRetriever extends RepositoryChangeRetrieverBase {

	/** {@link BitbucketCloudRepositoryConnector} */
	@ASolmeRioParameterObject
	public BitbucketCloudRepositoryConnector connector = new BitbucketCloudRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Each call asks the connector anew, so the connection reflects the connector's settings
		// at that time; this processor's logger is passed along.
		return connector.createConnection(getLogger());
	}
}
