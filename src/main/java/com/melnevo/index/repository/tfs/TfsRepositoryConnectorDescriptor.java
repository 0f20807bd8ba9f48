package com.melnevo.index.repository.tfs;

import com.melnevo.core.tfs.TfsConnection;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorDescriptorBase;

/**
 * Repository connector for TFS version control, read by the {@link TfsChangeRetriever} and the
 * {@link TfsContentUpdater}. The URL of the project collection and the credentials come from the account; the path
 * suffix is the server path of the repository (e.g. <code>$/Project</code>).
 */
public class TfsRepositoryConnectorDescriptor extends AccountBasedRepositoryConnectorDescriptorBase {

	/** Constructor. */
	public TfsRepositoryConnectorDescriptor() {
		super("TFS", "TFS repository", "Reads the changesets of a Team Foundation Server (TFVC) repository.", null,
				null);
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return TfsChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return TfsContentUpdater.class.getName();
	}

	/** {@inheritDoc} Adds the server path of the repository. */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		super.setCommonParameters(trigger);
		trigger.addBlockParameter("suffix.url-suffix", pathSuffix);
	}

	/** {@inheritDoc} Checks that the server of the account answers and holds the path of the repository. */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		TfsConnection.validate(url, pathSuffix, username, password);
	}
}
