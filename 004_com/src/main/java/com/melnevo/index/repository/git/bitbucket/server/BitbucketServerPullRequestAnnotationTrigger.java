/*
 * Posts a build status to a Bitbucket Server for an analyzed revision when the base trigger asks
 * for one. It links the status to the delta between the analysis and target commits, reads the
 * connector's credentials, and has the client post a status built from the count of added
 * findings. Errors from the post itself are logged, not rethrown, while storage errors from
 * reading options or credentials still propagate.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.authenticate.bitbucket.BitbucketUtils;
import com.melnevo.core.authenticate.bitbucket.util.CommitStatus;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.common.MergeRequestIndex;
import com.melnevo.index.repository.git.common.PullRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.gitlab.GitLabMergeRequestUpdateTrigger;
import com.melnevo.index.utils.LinkCreationUtils;

import java.io.UnsupportedEncodingException;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Voting trigger for Bitbucket Servers, which posts a commit status for the
 * analyzed revision.
 */
public class BitbucketServerPullRequestAnnotationTrigger extends PullRequestAnnotationTriggerBase {

    /**
     * Steps in order: look up the server base URL, build the delta link, read the credentials,
     * create a client, build the status, post it; the added findings count only shapes the status.
     */
    @Override
    protected void createCommitStatus(int addedFindingsCountForVoting, CommitDescriptor analysisCommit, CommitDescriptor targetCommit, MergeRequestIndex.MergeRequestInfo mergeRequestInfo, RepositoryLogEntry repositoryLogEntry, ConnectorConfiguration connector) throws StorageException, ServiceCallException {
        SchemaAwareStorageSystem globalPartition = IndexUtils.getGlobalPartition(rootStorageSystemProvider);

        ServerOptionIndex serverOptionIndex = globalPartition.openGlobalIndex(ServerOptionIndex.class, null);
        String baseUrl = BaseUrlOption.getBaseUrl(serverOptionIndex);
        // Without a configured base URL the status is still built and posted, just with an empty
        // link.
        String targetUrl = "";
        if (baseUrl != null) {
            targetUrl = LinkCreationUtils.createDeltaPerspectiveLink(baseUrl, analysisCommit, targetCommit,
                    getProjectAlias(), true);
        }

        // The credentials' uri becomes the client's base, so the post goes to uri +
        // "/rest/build-status/1.0/commits/" + revision.
        ExternalCredentials credentials = GitLabMergeRequestUpdateTrigger.extractCredentials(connector, IndexUtils
                .getGlobalPartition(rootStorageSystemProvider));

        BitbucketServerClient client = new BitbucketServerClient(credentials.uri, credentials.username, credentials.password);

        CommitStatus status = BitbucketUtils.buildCommitStatus(addedFindingsCountForVoting, targetUrl);

        try {
            // The status is keyed by the log entry's revision string, not by the analysis commit
            // descriptor.
            client.postNewCommitStatus(status, repositoryLogEntry.getRevision());
        } catch (UnsupportedEncodingException | ServiceCallException e) {
            // Logging instead of rethrowing keeps a failed vote from aborting the trigger.
            getLogger().error("Voting failed: " + e.getMessage(), e);
        }
    }

    @Override
    protected ERepositoryConnector getRepositoryConnector() {
        // Ties this trigger to the Bitbucket Server connector type.
        return ERepositoryConnector.BITBUCKET_SERVER;
    }

}
