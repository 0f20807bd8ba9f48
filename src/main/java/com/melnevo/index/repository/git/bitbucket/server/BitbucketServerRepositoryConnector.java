package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorBase;

/** Connector for Bitbucket Server repositories: reads with the user name and password of the account. */
public class BitbucketServerRepositoryConnector extends WebHookBasedGitRepositoryConnectorBase {

	/** The user name of the account. */
	@Override
	protected String getUsername() {
		return getExternalAccountCredentials().username;
	}
}
