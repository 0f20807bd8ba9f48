/*
 * Compares two instances, each either the local one or a remote one reached with credentials. It
 * reports projects found on only one side and, for shared projects, differences in repository
 * activity, root metric values and finding counts. processRequest builds one access object per
 * side, filters both project lists through the request and calls compareProject for each project
 * present on both sides. Each compared aspect is reduced to a map from string key to string value,
 * so determineDifferences can turn any of them into readable difference lines. Parse failures and
 * remote call failures both surface as bad-request errors.
 */
package com.melnevo.service.admin.instance_comparison;

import com.melnevo.index.admin.instance_import.InstanceCredentials;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.FindingsSummaryGroupInfo;
import org.solmerio.engine.index.shared.FindingsSummaryTypeIdInfo;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.repository.RepositoryActivitySummary;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service to compare two instances and their data. POST InstanceComparisonRequest
 */
@ASolmeRioService(id = "instance-comparison", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Allows the comparison of projects and their metrics between two Melnevo "
		+ "instances. One instance can be a local instance, however, both instances may also be external.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "Comparison information", description = "Triggers " +
		"comparison. Body must contain JSON of an InstanceComparisonRequest")
public class InstanceComparisonService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		// The method is checked before permissions, so a wrong method is rejected before the
		// administrative access check.
		query.checkMethod(EHttpMethod.POST);
		getPermissions().checkAccessAdministrativeServices();

		// Only parse errors and remote-call errors are turned into bad requests; a
		// StorageException from the local side propagates unchanged.
		try {
			InstanceComparisonRequest request =
					JsonUtils.deserializeFromJsonWithNullCheck(query.getContent(), InstanceComparisonRequest.class);
			return serializeObjectToHttp(processRequest(request), query);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Could not parse provided data: " + e.getMessage(), e);
		} catch (ServiceCallException e) {
			throw new BadRequestException("Failed to fetch remote data: " + e.getMessage(), e);
		}
	}

	private InstanceComparisonResult processRequest(InstanceComparisonRequest request)
			throws BadRequestException, StorageException, ServiceCallException {
		// Both sides are set up, and remote credentials tested, before any data is fetched, so bad
		// credentials on either side fail the whole request early; the name "first" or "second"
		// labels the error message.
		IInstanceComparisonAccess access1 = createAccess(request.getCredentials1(), "first");
		IInstanceComparisonAccess access2 = createAccess(request.getCredentials2(), "second");

		// The result is labelled with the URLs exactly as given, so a local side shows up as the
		// literal value that selected it.
		InstanceComparisonResult result =
				new InstanceComparisonResult(request.getCredentials1().getMelnevoUrl(),
						request.getCredentials2().getMelnevoUrl());

		List<String> projects1 = request.filterProjects(access1.getProjects());
		List<String> projects2 = request.filterProjects(access2.getProjects());

		// With projects1 [a, b] and projects2 [b, c], a is listed only for the first instance, c
		// only for the second, and only b is compared in detail.
		result.addOnlyInstance1Projects(CollectionUtils.differenceSet(projects1, projects2));
		result.addOnlyInstance2Projects(CollectionUtils.differenceSet(projects2, projects1));

		for (String project : CollectionUtils.intersectionSet(projects1, projects2)) {
			result.addProjectComparisonResult(compareProject(project, access1, access2));
		}

		return result;
	}

	/** Compares the project with the given ID on both instances. */
	private static ProjectComparisonResult compareProject(String project, IInstanceComparisonAccess access1,
			IInstanceComparisonAccess access2) throws ServiceCallException, StorageException {
		// Repository activity is compared through the repository-to-range maps, so any difference
		// appears as a changed or one-sided repository entry.
		RepositoryActivitySummary activitySummary1 = access1.getActivitySummary(project);
		RepositoryActivitySummary activitySummary2 = access2.getActivitySummary(project);

		List<String> repositoryActivityDifferences =
				determineDifferences(activitySummary1.extractRepositoryToRangeMap(),
						activitySummary2.extractRepositoryToRangeMap());

		// Each side pairs its own schema with its own root values, so a metric's position may
		// differ between instances as long as the names match.
		Map<String, String> metrics1 = buildMetricsMap(access1.getMetricDirectorySchema(project),
				access1.getRootMetricValues(project));
		Map<String, String> metrics2 = buildMetricsMap(access2.getMetricDirectorySchema(project),
				access2.getRootMetricValues(project));

		List<String> metricValueDifferences = determineDifferences(metrics1, metrics2);

		List<String> findingCountDifferences =
				determineDifferences(buildFindingsCountMap(access1.getFindingsSummary(project)),
						buildFindingsCountMap(access2.getFindingsSummary(project)));

		return new ProjectComparisonResult(project, repositoryActivityDifferences, metricValueDifferences,
				findingCountDifferences);
	}

	/** Determines the set of differences between the two maps. */
	private static List<String> determineDifferences(Map<String, String> project1Values,
			Map<String, String> project2Values) {
		// Runs three passes: keys only in the first map, keys only in the second, then shared keys
		// with unequal values. Each pass is sorted, so the output order is stable. For example,
		// {x=1, y=2} against {y=3, z=4} gives "Only in first instance: x = 1", "Only in second
		// instance: z = 4" and "Values differ for y: 2 vs. 3".
		List<String> result = new ArrayList<>();

		// keys that are not common
		for (String key : CollectionUtils.sort(CollectionUtils.differenceSet(project1Values.keySet(),
				project2Values.keySet()))) {
			result.add("Only in first instance: " + key + " = " + project1Values.get(key));
		}

		for (String key : CollectionUtils.sort(CollectionUtils.differenceSet(project2Values.keySet(),
				project1Values.keySet()))) {
			result.add("Only in second instance: " + key + " = " + project2Values.get(key));
		}

		for (String key : CollectionUtils.sort(CollectionUtils.intersectionSet(project2Values.keySet(),
				project1Values.keySet()))) {
			String value1 = project1Values.get(key);
			String value2 = project2Values.get(key);
			// This is a plain string comparison, so numerically equal values with different text,
			// such as "1.0" and "1", are reported as different.
			if (!value1.equals(value2)) {
				result.add("Values differ for " + key + ": " + value1 + " vs. " + value2);
			}
		}

		return result;
	}

	/** Creates a map from metric names to values. */
	private static Map<String, String> buildMetricsMap(MetricDirectorySchema schema,
			MetricDirectoryEntry entry) {
		Map<String, String> result = new HashMap<>();
		// The schema decides the keys. A schema position with no value in the entry gets "n/a",
		// and values beyond the schema size are ignored. With 3 schema entries and 2 values, the
		// third metric maps to "n/a". If two schema entries share a name, the later one wins.
		for (int i = 0; i < schema.size(); i++) {
			String value = "n/a";
			if (i < entry.getValues().length) {
				value = String.valueOf(entry.getValue(i));
			}
			result.put(schema.getEntry(i).getName(), value);
		}
		return result;
	}

	/** Aggregates finding counts. */
	private static Map<String, String> buildFindingsCountMap(List<FindingsSummaryCategoryInfo> findings) {
		Map<String, String> result = new HashMap<>();
		for (FindingsSummaryCategoryInfo categoryInfo : findings) {
			for (FindingsSummaryGroupInfo groupInfo : categoryInfo.getGroupInfos()) {
				for (FindingsSummaryTypeIdInfo typeIdInfo : groupInfo.getTypeIdInfos()) {
					// The key joins category, group and type id with slashes. If the same path
					// occurs twice, the later count replaces the earlier one rather than being
					// added to it.
					result.put(
							categoryInfo.getCategoryName() + "/" + groupInfo.getGroup() + "/" +
									typeIdInfo.getTypeId(),
							Integer.toString(typeIdInfo.getCount()));
				}
			}
		}
		return result;
	}

	// Exactly the URL value "local" selects direct storage access, limited to the projects the
	// caller may see. Any other URL needs both a username and an API token, and the connection is
	// tested before the access object is returned.
	private IInstanceComparisonAccess createAccess(InstanceCredentials credentials, String name)
			throws BadRequestException, StorageException {
		if (credentials.getMelnevoUrl().equals("local")) {
			return new LocalInstanceComparisonAccess(getPermissions().getVisibleProjectsIdsOrAliases(),
					getServiceInfo(), getLogger());
		}

		if (credentials.getUsername() != null && credentials.getApiToken() != null) {
			RemoteInstanceComparisonAccess access = new RemoteInstanceComparisonAccess(credentials);
			try {
				access.testConnection();
				return access;
			} catch (ServiceCallException e) {
				throw new BadRequestException(
						"Accessing the " + name + " instance with the provided credentials failed: " + e.getMessage(),
						e);
			}
		}

		// Reached for a non-local URL when the username, the token, or both are null.
		throw new BadRequestException(
				"Missing username/access token pair for " + name + " instance!");
	}
}
