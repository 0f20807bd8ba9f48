package com.melnevo.index.repository.artifact_store.s3;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Content updater for S3 buckets: stores the files of the archives of the latest commit. */
@ASolmeRioProcessor(description = "Content updater for S3 buckets: stores the files of the archives of the latest commit.")
public class S3ContentUpdater extends RepositoryContentUpdaterBase {

	/** The repository connector. */
	@ASolmeRioParameterObject
	public S3RepositoryConnector connector = new S3RepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getLogger());
	}
}
