/*
 * Fetches the same comparison data from another instance through the service client, using server
 * details built from the credentials' URL, username and API token. Each method makes a remote call
 * on demand, with nothing cached. Failures arrive as ServiceCallException, which the comparison
 * service turns into bad-request errors. The comparison service calls testConnection before
 * handing out the object, so bad credentials are reported before any data is fetched.
 */
package com.melnevo.service.admin.instance_comparison;

import com.melnevo.index.admin.instance_import.InstanceCredentials;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.service.repository.RepositoryActivitySummary;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClient;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;

/** {@link IInstanceComparisonAccess} for a remote instance. */
public class RemoteInstanceComparisonAccess implements IInstanceComparisonAccess {

	/**
	 * One client per access object, used for every call made against this instance.
	 */
	private final ServiceClient client = new ServiceClient();
	private final ServerDetails serverDetails;

	/** Constructor. */
	public RemoteInstanceComparisonAccess(InstanceCredentials credentials) {
		serverDetails = new ServerDetails(credentials.getMelnevoUrl(), credentials.getUsername(),
				credentials.getApiToken());
	}

	/** Tests the connection to the remote instance and the provided credentials. */
	public void testConnection() throws ServiceCallException {
		// The returned API info is discarded; only whether the call throws matters.
		client.getServiceAPIInfo(serverDetails);
	}

	@Override
	public List<String> getProjects() throws ServiceCallException {
		// Arrays.asList gives a fixed-size list backed by the returned array, which is enough here
		// because callers only read it.
		return Arrays.asList(client.getProjectList(serverDetails));
	}

	@Override
	public RepositoryActivitySummary getActivitySummary(String project) throws ServiceCallException {
		// Calls the remote repository-summary service for the project, deserializing the response
		// into the same type the local side builds.
		return ServiceClientUtils
				.uniformPathGetCall("repository-summary", RepositoryActivitySummary.class, "", project,
						serverDetails);
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema(String project) throws ServiceCallException {
		return client.getMetricsSchema(project, serverDetails);
	}

	@Override
	public MetricDirectoryEntry getRootMetricValues(String project) throws ServiceCallException {
		return client.getResourceMetrics("", project, serverDetails);
	}

	@Override
	public List<FindingsSummaryCategoryInfo> getFindingsSummary(String project) throws ServiceCallException {
		return client.getFindingsSummary("", project, serverDetails);
	}
}
