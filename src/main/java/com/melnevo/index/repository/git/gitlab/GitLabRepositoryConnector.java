package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorBase;

/** Connector for GitLab repositories: reads with the access token of the GitLab account. */
public class GitLabRepositoryConnector extends WebHookBasedGitRepositoryConnectorBase {

	/** GitLab accepts an access token as password of this user. */
	@Override
	protected String getUsername() {
		return GitLabRepositoryConnectorDescriptor.GITLAB_TOKEN_USER_NAME;
	}
}
