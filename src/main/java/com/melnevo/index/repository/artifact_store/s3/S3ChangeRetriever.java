package com.melnevo.index.repository.artifact_store.s3;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Change retriever for S3 buckets: adds the commits of the archives in the bucket to the commit tree. */
@ASolmeRioProcessor(description = "Change retriever for S3 buckets: adds the commits of the archives in the bucket to the commit tree.")
public class S3ChangeRetriever extends RepositoryChangeRetrieverBase {

	/** The repository connector. */
	@ASolmeRioParameterObject
	public S3RepositoryConnector connector = new S3RepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getLogger());
	}
}
