package com.melnevo.service.webhook;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;

/** Base class of the services that serve requests of the Melnevo GitHub application. */
public abstract class GitHubServiceBase extends GitManagementPlatformWebhookServiceBase {

	/** Returns the configured GitHub application; a request without one is a bad request. */
	protected GitHubApplicationDescription openApplicationDescription() throws StorageException, BadRequestException {
		return GitHubUtils.loadConfiguredApplication(openGlobalIndex(ServerOptionIndex.class, null),
				BadRequestException::new);
	}
}
