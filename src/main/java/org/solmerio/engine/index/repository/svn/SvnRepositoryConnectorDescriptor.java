package org.solmerio.engine.index.repository.svn;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorDescriptorBase;

/**
 * Repository connector for Subversion repositories, read by the {@link SvnChangeRetriever} and the
 * {@link SvnContentUpdater}. The URL and credentials come from the account; the default branch is the SVN
 * connection's.
 */
public class SvnRepositoryConnectorDescriptor extends AccountBasedRepositoryConnectorDescriptorBase {

	/** Constructor. */
	public SvnRepositoryConnectorDescriptor() {
		super("Subversion", "Subversion repository", "Reads the revisions of a Subversion (SVN) repository.", null,
				null);
		defaultBranchName = SVNRepositoryConnection.DEFAULT_BRANCH_NAME;
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return SvnChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return SvnContentUpdater.class.getName();
	}

	/**
	 * {@inheritDoc} Adds the path suffix of the repository below the account's URL; svn:externals stay disabled, as
	 * the SVN connection does not support them.
	 */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		super.setCommonParameters(trigger);
		trigger.addBlockParameter("suffix.url-suffix", pathSuffix);
		trigger.addBlockParameter("enable-externals.value", Boolean.FALSE.toString());
	}
}
