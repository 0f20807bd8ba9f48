/*
 * Provides the REST endpoints for instance comparison. Snapshots and comparisons are kept in two
 * global indexes, keyed by random UUID strings, and every read or delete treats entries whose
 * options hold another user name as absent. Creating a snapshot stores it and then schedules a
 * maintenance job with its ID. When the caller asks for it, the endpoint also contacts a remote
 * instance, which creates a snapshot there with the same cutoff and patterns, and records a
 * comparison between the two snapshots. Each comparison ID is added to its local snapshot's list
 * of associated IDs, and deleting a snapshot removes every comparison on that list.
 */
package com.melnevo.service.admin.instance_comparison;

import com.google.common.collect.Iterables;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputation;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputationIndex;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputationOptions;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputationTrigger;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreation;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationIndex;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationOptions;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationTrigger;
import com.melnevo.index.admin.instance_import.InstanceCredentials;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.client.IdeServiceClient;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClient;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * API to access instance comparisons.
 */
@Path("api/instance-comparison")
public class InstanceComparisonService extends ApiBase {

	/**
	 * Loads the entries of every user, keeps those whose stored user name equals the caller's, and
	 * returns them newest first.
	 */
	@GET
	@Path("snapshots")
	@Operation(summary = "Get all snapshots", description = "Returns the list of all available snapshots created by the logged-in user.", tags = {
			"Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public List<InstanceComparisonSnapshotCreation> getAllSnapshots() throws StorageException {
		InstanceComparisonSnapshotCreationIndex snapshotIndex = openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class, null);
		// The index has no per-user query, so all entries are read and then filtered in memory.
		PairList<String, InstanceComparisonSnapshotCreation> allSnapshots = snapshotIndex.getAllEntries();
		String username = getUser().getUsername();
		List<InstanceComparisonSnapshotCreation> snapshotsOfThisUser = CollectionUtils.filter(
				allSnapshots.extractSecondList(),
				snapshot -> snapshot.getOptions().getUsername().equals(username));
		// The reversed comparator gives descending order, so a snapshot created at 200 comes
		// before one created at 100.
		return CollectionUtils.sort(snapshotsOfThisUser,
				Comparator.comparingLong(InstanceComparisonSnapshotCreation::getCreatedOn).reversed());
	}

	/**
	 * The same user filter and newest-first ordering as for snapshots, applied through
	 * filterAndSortComparisons.
	 */
	@GET
	@Path("comparisons")
	@Operation(summary = "Get all comparisons", description = "Returns the list of all available comparisons created by the logged-in user.", tags = {
			"Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public List<InstanceComparisonComputation> getAllComparisons() throws StorageException {
		InstanceComparisonComputationIndex comparisonIndex = openGlobalIndex(InstanceComparisonComputationIndex.class, null);
		PairList<String, InstanceComparisonComputation> allComparisons = comparisonIndex.getAllEntries();
		return filterAndSortComparisons(allComparisons.extractSecondList());
	}

	/**
	 * Maps the result of getAllSnapshots, so the IDs keep its user filter and newest-first order.
	 */
	@GET
	@Path("snapshots/ids")
	@Operation(summary = "Get snapshot IDs", description = "Returns the list of IDs of all available snapshots created by the logged-in user. ", tags = {
			"Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public List<String> getAllSnapshotIds() throws StorageException {
		return CollectionUtils.map(getAllSnapshots(), InstanceComparisonSnapshotCreation::getId);
	}

	/**
	 * Maps the result of getAllComparisons, so the IDs are in the same order as that list.
	 */
	@GET
	@Path("comparisons/ids")
	@Operation(summary = "Get comparison IDs", description = "Returns the list of IDs of all available comparisons created by the logged-in user.", tags = {
			"Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public List<String> getAllComparisonIds() throws StorageException {
		return CollectionUtils.map(getAllComparisons(), InstanceComparisonComputation::getId);
	}

	/**
	 * Resolves a prefix in three steps: a key-prefix lookup, the user filter, then a uniqueness
	 * check. For example, IDs "ab12…" and "ab34…" of one user make the prefix "ab" fail with 400,
	 * while "ab1" succeeds. If "ab34…" belongs to another user, "ab" resolves, because filtering
	 * happens before counting.
	 */
	@GET
	@Path("snapshots/{id}")
	@Operation(summary = "Get a snapshot", description = "Returns a single snapshot identified by the given ID or ID prefix. The ID (prefix) must not be empty, but can be as short as one character, as long as it unambiguously identifies the snapshot to be returned. Only snapshots created by the logged-in user are considered for this operation.", tags = {
			"Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public InstanceComparisonSnapshotCreation getSnapshot(
			@Parameter(description = "The ID of the snapshot to get. May be an incomplete prefix, as long as it is unambiguous.") @PathParam("id") String snapshotId)
			throws StorageException {
		InstanceComparisonSnapshotCreationIndex snapshotIndex = openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class, null);
		PairList<String, InstanceComparisonSnapshotCreation> snapshotMatches = snapshotIndex
				.getEntriesStartingWith(snapshotId);
		String username = getUser().getUsername();
		List<InstanceComparisonSnapshotCreation> snapshotsOfThisUser = CollectionUtils.filter(
				snapshotMatches.extractSecondList(),
				snapshot -> snapshot.getOptions().getUsername().equals(username));
		// An empty list covers two cases: no key starts with the prefix, or only other users'
		// entries do. Both give the same 404.
		if (snapshotsOfThisUser.isEmpty()) {
			throw new NotFoundException("Snapshot with ID " + snapshotId + " was not found.");
		}
		if (snapshotsOfThisUser.size() > 1) {
			throw new BadRequestException("More than one snapshot with ID prefix " + snapshotId + " found.");
		}
		// The two checks above leave exactly one element here.
		return Iterables.getOnlyElement(snapshotsOfThisUser);
	}

	/**
	 * Mirrors getSnapshot on the comparison index, with the same prefix, user-filter and ambiguity
	 * rules.
	 */
	@GET
	@Path("comparisons/{id}")
	@Operation(summary = "Get a comparison", description = "Returns a single comparison identified by the given ID or ID prefix. The ID (prefix) must not be empty, but can be as short as one character, as long as it unambiguously identifies the comparison to be returned. Only comparisons created by the logged-in user are considered for this operation.", tags = {
			"Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public InstanceComparisonComputation getComparison(
			@Parameter(description = "The ID of the snapshot to get. May be an incomplete prefix, as long as it is unambiguous.") @PathParam("id") String comparisonId)
			throws StorageException {
		InstanceComparisonComputationIndex comparisonIndex = openGlobalIndex(InstanceComparisonComputationIndex.class, null);
		PairList<String, InstanceComparisonComputation> comparisonMatches = comparisonIndex
				.getEntriesStartingWith(comparisonId);
		String username = getUser().getUsername();
		List<InstanceComparisonComputation> comparisonsOfThisUser = CollectionUtils.filter(
				comparisonMatches.extractSecondList(),
				comparison -> comparison.getOptions().getUsername().equals(username));
		if (comparisonsOfThisUser.isEmpty()) {
			throw new NotFoundException("Comparison with ID " + comparisonId + " was not found.");
		}
		if (comparisonsOfThisUser.size() > 1) {
			throw new BadRequestException("More than one comparison with ID prefix " + comparisonId + " found.");
		}
		return Iterables.getOnlyElement(comparisonsOfThisUser);
	}

	/**
	 * Delegates to getSnapshot, so an unknown or ambiguous prefix gives the same 404 or 400 before
	 * any status is read.
	 */
	@GET
	@Path("snapshots/{id}/status")
	@Operation(summary = "Get a snapshot status", description = "Returns the status (IN_PROGRESS, SUCCESS or FAILURE) of a single status identified by the given ID or ID prefix. The ID (prefix) must not be empty, but can be as short as one character, as long as it unambiguously identifies a status. Only snapshots created by the logged-in user are considered for this operation.", tags = {
			"Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public EInstanceComparisonStatus getSnapshotStatus(@Parameter(
			description = "The ID of the snapshot. May be an incomplete prefix, as long as it is unambiguous.") @PathParam("id") String snapshotId)
			throws StorageException {
		return getSnapshot(snapshotId).getStatus();
	}

	/**
	 * Delegates to getComparison and inherits its 404 and 400 cases.
	 */
	@GET
	@Path("comparisons/{id}/status")
	@Operation(summary = "Get a comparison status", description = "Returns the status (IN_PROGRESS, SUCCESS or FAILURE) of a single comparison identified by the given ID or ID prefix. The ID (prefix) must not be empty, but can be as short as one character, as long as it unambiguously identifies a comparison. Only comparisons created by the logged-in user are considered for this operation.", tags = {
			"Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public EInstanceComparisonStatus getComparisonStatus(@Parameter(
			description = "The ID of the comparison. May be an incomplete prefix, as long as it is unambiguous.") @PathParam("id") String comparisonId)
			throws StorageException {
		return getComparison(comparisonId).getStatus();
	}

	/**
	 * Resolves the snapshot by prefix, reads the comparison IDs stored on it, and loads those
	 * entries from the comparison index. The loaded entries go through the user filter and
	 * newest-first sort again.
	 */
	@GET
	@Path("snapshots/{id}/comparisons")
	@Operation(summary = "Get associated comparisons", description = "Returns the associated comparisons of a single snapshot identified by the given ID or ID prefix. The ID (prefix) must not be empty, but can be as short as one character, as long as it unambiguously identifies a snapshot. Only snapshots created by the logged-in user are considered for this operation.", tags = {
			"Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public List<InstanceComparisonComputation> getAssociatedComparisons(@Parameter(
			description = "The ID of the snapshot. May be an incomplete prefix, as long as it is unambiguous.") @PathParam("id") String snapshotId)
			throws StorageException {
		List<String> associatedComparisonIds = getAssociatedComparisonIds(snapshotId);
		InstanceComparisonComputationIndex comparisonIndex = openGlobalIndex(InstanceComparisonComputationIndex.class, null);
		return filterAndSortComparisons(comparisonIndex.getValues(associatedComparisonIds));
	}

	/**
	 * The IDs come from the snapshot entry itself, in stored order. deleteComparison never edits
	 * this list, so it can still name comparisons that were deleted on their own.
	 */
	@GET
	@Path("snapshots/{id}/comparisons/ids")
	@Operation(summary = "Get associated comparison IDs", description = "Returns the IDs of the associated comparisons of a single snapshot identified by the given ID or ID prefix. The ID (prefix) must not be empty, but can be as short as one character, as long as it unambiguously identifies a snapshot. Only snapshots created by the logged-in user are considered for this operation.", tags = {
			"Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public List<String> getAssociatedComparisonIds(@Parameter(
			description = "The ID of the snapshot. May be an incomplete prefix, as long as it is unambiguous.") @PathParam("id") String snapshotId)
			throws StorageException {
		return getSnapshot(snapshotId).getAssociatedComparisonComputationIds();
	}

	/**
	 * Creates and schedules a local snapshot first. Only after that does it optionally arrange a
	 * remote snapshot and a comparison, so a failure in the remote step still leaves the local
	 * snapshot stored and scheduled.
	 */
	@POST
	@Path("snapshots")
	@Operation(summary = "Create snapshot", description = "Triggers creation of a snapshot of this instance and returns the ID of the created snapshot. Additionally, a remote snapshot with the same parameters can be created and a comparison between the two scheduled.", tags = {
			"Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public String createSnapshot(@Parameter(
			description = "The timestamp used to determine when to cut off comparison. Useful when one instance has an ongoing analysis, and the other does not.") @FormParam("end-timestamp") String endTimestampString,
			@Parameter(
					description = "Optional regex pattern to specify which projects should be included in the snapshot. If a project has an alias, that will be used instead of its name.") @FormParam("project-inclusion-pattern") String projectInclusionPattern,
			@Parameter(
					description = "Optional regex pattern to specify which projects should be excluded from the snapshot. If a project has an alias, that will be used instead of its name.") @FormParam("project-exclusion-pattern") String projectExclusionPattern,
			@Parameter(
					description = "Whether to schedule a comparison with a remote instance that uses the same parameters.") @FormParam("schedule-remote-comparison") String shouldScheduleRemoteComparison,
			@Parameter(description = "URL of the remote instance") @FormParam("remote-url") String remoteUrl,
			@Parameter(
					description = "User name for the remote instance. May be empty, in this case locally logged in user is assumed.") @FormParam("remote-user") String remoteUserName,
			@Parameter(
					description = "Access token for the remote instance. May be empty, in this case access token of locally logged in user is assumed.") @FormParam("remote-access-token") String remoteAccessToken)
			throws BadRequestException, SolmeRioException {
		String snapshotId = UUID.randomUUID().toString();
		// When no end timestamp is given, the cutoff defaults to the current time in milliseconds.
		// A given value must be a decimal long, because Long.parseLong throws
		// NumberFormatException for text such as "12a".
		long endTimestamp = System.currentTimeMillis();
		if (!StringUtils.isEmpty(endTimestampString)) {
			endTimestamp = Long.parseLong(endTimestampString);
		}
		// Captures, at request time, the caller's name, the project IDs or aliases the caller can
		// see, and the patterns, which may be null.
		InstanceComparisonSnapshotCreationOptions options = new InstanceComparisonSnapshotCreationOptions(
				getUser().getUsername(), getPermissions().getVisibleProjectsIdsOrAliases(), projectInclusionPattern,
				projectExclusionPattern, endTimestamp);
		InstanceComparisonSnapshotCreation snapshot = new InstanceComparisonSnapshotCreation(snapshotId, options,
				getInstanceName());
		// The entry is stored before scheduling, under the same ID that the scheduled job
		// receives.
		writeSnapshot(snapshotId, snapshot);
		scheduleInstanceComparisonSnapshotCreationTrigger(snapshotId);
		// Only the exact value "on", which an HTML checkbox sends by default, starts the remote
		// step. Values such as "true" are ignored.
		if (!StringUtils.isEmpty(shouldScheduleRemoteComparison) && shouldScheduleRemoteComparison.equals("on")) {
			// Credentials are resolved only on this path, so missing-token errors arise only when
			// a remote comparison is requested.
			requestRemoteComparison(snapshotId, options,
					getRemoteInstanceCredentials(remoteUrl, remoteUserName, remoteAccessToken));
		}
		// Returns the full UUID. Clients may later use any unambiguous prefix of it.
		return snapshotId;
	}

	/**
	 * Fills in defaults for the remote credentials and then delegates to the private overload.
	 */
	@POST
	@Path("comparisons")
	@Operation(summary = "Trigger comparison computation", description = "Triggers computation of the comparison between two snapshots and returns the ID of the new comparison. One of the snapshots is stored locally, the other fetched from a remote instance.", tags = {
			"Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
	@Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	public String createComparison(
			@Parameter(description = "The ID of the local snapshot.") @FormParam("local-snapshot-id") String localSnapshotId,
			@Parameter(
					description = "The ID of the remote snapshot. May be empty or an incomplete prefix, as long as exactly one remote snapshot is uniquely identified.") @FormParam("remote-snapshot-id") String remoteSnapshotId,
			@Parameter(description = "URL of the remote instance") @FormParam("remote-url") String remoteUrl,
			@Parameter(
					description = "User name for the remote instance. May be empty, in this case locally logged in user is assumed.") @FormParam("remote-user") String remoteUserName,
			@Parameter(
					description = "Access token for the remote instance. May be empty, in this case access token of locally logged in user is assumed.") @FormParam("remote-access-token") String remoteAccessToken)
			throws SolmeRioException {
		return createComparison(localSnapshotId, remoteSnapshotId,
				getRemoteInstanceCredentials(remoteUrl, remoteUserName, remoteAccessToken));
	}

	/**
	 * Creates a new comparison with the given local and remote snapshot IDs.
	 */
	private String createComparison(String localSnapshotId, String remoteSnapshotId,
									InstanceCredentials remoteInstanceCredentials) throws StorageException {
		// localSnapshotId must be a complete ID. The linking step looks it up by exact key, unlike
		// the prefix lookup of getSnapshot.
		String comparisonId = UUID.randomUUID().toString();
		InstanceComparisonComputation comparison = new InstanceComparisonComputation(comparisonId,
				new InstanceComparisonComputationOptions(remoteInstanceCredentials, localSnapshotId, remoteSnapshotId,
						getUser().getUsername()));
		// The comparison ID is linked to the local snapshot before the comparison is stored and
		// before the job is scheduled. If the local snapshot does not exist, the link step throws a
		// StorageException before the comparison entry has been written.
		addComparisonComputationIdToSnapshot(localSnapshotId, comparisonId);
		writeComparison(comparisonId, comparison);
		// Scheduling comes last, after both index writes, so the job is queued only for a
		// comparison that has been stored.
		scheduleInstanceComparisonComputationTrigger(comparisonId);
		return comparisonId;
	}

	/**
	 * Looks the ID up exactly, with no prefix matching. A snapshot owned by someone else gives the
	 * same 404 as a missing one.
	 */
	@DELETE
	@Path("snapshots/{id}")
	@Operation(summary = "Delete snapshot", description = "Permanently deletes the given snapshot and all associated comparisons.", tags = {
			"Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void deleteSnapshot(@Parameter(description = "The ID of the snapshot to delete.") @PathParam("id") String snapshotId)
			throws BadRequestException, SolmeRioException {
		InstanceComparisonSnapshotCreationIndex snapshotIndex = openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class, null);
		InstanceComparisonSnapshotCreation snapshot = snapshotIndex.getValue(snapshotId);
		if (snapshot == null || !snapshot.getOptions().getUsername().equals(getUser().getUsername())) {
			throw new NotFoundException("Snapshot with ID " + snapshotId + " was not found.");
		}
		InstanceComparisonComputationIndex comparisonIndex = openGlobalIndex(InstanceComparisonComputationIndex.class, null);
		// Each comparison linked to the snapshot is removed. The snapshot entry, which holds the
		// list, is removed last.
		for (String comparisonId : snapshot.getAssociatedComparisonComputationIds()) {
			comparisonIndex.removeValue(comparisonId);
		}
		snapshotIndex.removeValue(snapshotId);
	}

	/**
	 * Unlike deleteSnapshot, a missing ID is not reported as an error. The local snapshot's list
	 * of associated comparison IDs is not updated.
	 */
	@DELETE
	@Path("comparisons/{id}")
	@Operation(summary = "Delete comparison", description = "Permanently deletes the given comparison.", tags = {
			"Instance Comparison" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void deleteComparison(@Parameter(description = "The ID of the comparison to delete.") @PathParam("id") String comparisonId)
			throws SolmeRioException {
		InstanceComparisonComputationIndex comparisonIndex = openGlobalIndex(InstanceComparisonComputationIndex.class, null);
		InstanceComparisonComputation comparison = comparisonIndex.getValue(comparisonId);
		// Only an existing entry owned by another user is rejected. A null entry falls through to
		// removeValue.
		if (comparison != null && !comparison.getOptions().getUsername().equals(getUser().getUsername())) {
			throw new NotFoundException("Comparison with ID " + comparisonId + " was not found.");
		}
		comparisonIndex.removeValue(comparisonId);
	}

	/**
	 * Obtains the name of this instance.
	 */
	private String getInstanceName() {
		return getServiceInfo().getServerConfiguration().getInstanceName();
	}

	/**
	 * Resolves credentials as follows. User and token given: both are used. Neither given: the
	 * local user name and that user's stored access key are used. Token only: the local name and
	 * the given token are used. User only: the request is rejected with 400.
	 */
	private InstanceCredentials getRemoteInstanceCredentials(String remoteUrl, String remoteUserName,
															 String remoteAccessToken) throws StorageException {
		// A named remote user with no token is rejected, because the fallback token below belongs
		// to the local user.
		if (!StringUtils.isEmpty(remoteUserName) && StringUtils.isEmpty(remoteAccessToken)) {
			throw new BadRequestException(
					"Illegal configuration: If remote user name is supplied explicitly, access token must be supplied as well.");
		}
		if (StringUtils.isEmpty(remoteUserName)) {
			String localUserName = getUser().getUsername();
			remoteUserName = localUserName;
		}
		if (StringUtils.isEmpty(remoteAccessToken)) {
			// This branch runs only when the user name was also empty and has been set to the
			// local name, so the key looked up matches remoteUserName.
			AccessKeyIndex accessKeyIndex = openGlobalIndex(AccessKeyIndex.class, null);
			String localAccessToken = accessKeyIndex.getValue(getUser().getUsername());
			if (StringUtils.isEmpty(localAccessToken)) {
				throw new BadRequestException(
						"No remote access token given, and could not read local access token. Does user \""
								+ remoteUserName + "\" have one?");
			}
			remoteAccessToken = localAccessToken;
		}
		return new InstanceCredentials(remoteUrl, remoteUserName, remoteAccessToken);
	}

	/**
	 * Checks that the URL starts with "http" and that the remote instance can be reached. It then
	 * either records a comparison with a generated remote ID for a legacy remote, or asks the
	 * remote to create a snapshot and records a comparison against the ID it returns.
	 */
	private void requestRemoteComparison(String localSnapshotId, InstanceComparisonSnapshotCreationOptions options,
										 InstanceCredentials remoteInstanceCredentials) throws BadRequestException {
		String melnevoUrl = remoteInstanceCredentials.getMelnevoUrl();
		// The prefix check accepts "https" as well as any other string that begins with "http".
		if (StringUtils.isEmpty(melnevoUrl) || !melnevoUrl.startsWith("http")) {
			throw new BadRequestException("Remote Melnevo URL " + melnevoUrl + " doesn't have a valid protocol");
		}
		try {
			// Test if the specified Melnevo instance is reachable
			IdeServiceClient.canConnect(remoteInstanceCredentials.toServerDetails());
		} catch (ServiceCallException e) {
			// The ServiceCallException is not attached as the cause. The client sees only the URL
			// in the message.
			throw new BadRequestException("Remote Melnevo instance not reachable under URL " + melnevoUrl);
		}
		List<NameValuePair> params = new ArrayList<>();
		// The end timestamp is sent as a decimal string, so both snapshots share the same cutoff.
		// The visible-project list is not sent; the remote fills in its own from its caller.
		params.add(new BasicNameValuePair("end-timestamp", "" + options.getEndTimestamp()));
		// A pattern is added only when it is non-null, so the remote receives no field rather than
		// an empty one.
		Optional.ofNullable(options.getProjectInclusionPattern())
				.ifPresent(option -> params.add(new BasicNameValuePair("project-inclusion-pattern", option)));
		Optional.ofNullable(options.getProjectExclusionPattern())
				.ifPresent(option -> params.add(new BasicNameValuePair("project-exclusion-pattern", option)));
		// Form-encoded as UTF-8, the content type that createSnapshot consumes on the remote's
		// matching path.
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, Consts.UTF_8);
		try {
			// For a legacy remote, no remote snapshot is requested. The comparison instead records
			// an ID made of "legacy-" plus a new UUID.
			if (InstanceComparisonComputationTrigger.isLegacyInstance(remoteInstanceCredentials.toServerDetails())) {
				String remoteSnapshotId = "legacy-" + UUID.randomUUID().toString();
				createComparison(localSnapshotId, remoteSnapshotId, remoteInstanceCredentials);
				return;
			}
			// The remote createSnapshot returns its new ID as JSON, so the response is read as a
			// single String.
			String remoteSnapshotId = JsonUtils.deserializeFromJson(
					new ServiceClient().postMultiPartEntity("api/instance-comparison/snapshots",
							entity, remoteInstanceCredentials.toServerDetails()),
					String.class);
			// An empty ID means the remote did not report a snapshot, and no comparison is
			// recorded.
			if (StringUtils.isEmpty(remoteSnapshotId)) {
				throw new BadRequestException("Error during request of remote snapshot creation");
			}
			createComparison(localSnapshotId, remoteSnapshotId, remoteInstanceCredentials);
		} catch (ServiceCallException | SolmeRioException e) {
			// Wraps both remote-call failures and local failures from createComparison, keeping
			// the cause this time.
			throw new BadRequestException("Error during request of remote snapshot creation", e);
		}
	}

	/**
	 * setValue under the same key replaces any earlier entry.
	 */
	private void writeSnapshot(String id, InstanceComparisonSnapshotCreation snapshot) throws StorageException {
		openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class, null).setValue(id, snapshot);
	}

	/**
	 * Replaces any comparison already stored under this key.
	 */
	private void writeComparison(String id, InstanceComparisonComputation comparison) throws StorageException {
		openGlobalIndex(InstanceComparisonComputationIndex.class, null).setValue(id, comparison);
	}

	/**
	 * The job carries the snapshot ID as its argument, together with a description that repeats
	 * the ID.
	 */
	private void scheduleInstanceComparisonSnapshotCreationTrigger(String snapshotId) throws StorageException {
		SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getStorageLayer(), new JobDescriptor(
				"##maintenance##", InstanceComparisonSnapshotCreationTrigger.class, null, snapshotId,
				"Scheduled due to snapshot creation request '" + snapshotId + "'."));
	}

	/**
	 * Same form as the snapshot job, but with the computation trigger class and the comparison ID.
	 */
	private void scheduleInstanceComparisonComputationTrigger(String comparisonId) throws StorageException {
		SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getStorageLayer(), new JobDescriptor(
				"##maintenance##", InstanceComparisonComputationTrigger.class, null, comparisonId,
				"Scheduled due to instance comparison request '" + comparisonId + "'."));
	}

	/**
	 * Adds the given comparison ID to the snapshot with the given ID. Throws if no such snapshot of the logged-in user
	 * exists.
	 */
	private void addComparisonComputationIdToSnapshot(String localSnapshotId, String comparisonId) throws StorageException {
		// Reads the snapshot by exact key, checks ownership, appends the ID, and writes the whole
		// entry back.
		InstanceComparisonSnapshotCreationIndex snapshotIndex = openGlobalIndex(
				InstanceComparisonSnapshotCreationIndex.class, null);
		InstanceComparisonSnapshotCreation snapshot = snapshotIndex.getValue(localSnapshotId);
		if (snapshot == null || !snapshot.getOptions().getUsername().equals(getUser().getUsername())) {
			// Failure is signalled with a StorageException rather than NotFoundException, so
			// callers of createComparison receive that exception type.
			throw new StorageException("Did not find local snapshot for given ID " + localSnapshotId, null);
		}
		snapshot.addAssociatedComparisonComputationId(comparisonId);
		// The entry is written back so that the appended ID is stored in the index.
		snapshotIndex.setValue(localSnapshotId, snapshot);
	}

	/**
	 * Filters the given comparisons for ones by the logged-in user and sorts them in descending order of created-on timestamp.
	 */
	private List<InstanceComparisonComputation> filterAndSortComparisons(List<InstanceComparisonComputation> comparisons) {
		// Shared by getAllComparisons and getAssociatedComparisons, so both apply identical
		// ownership and ordering rules.
		String username = getUser().getUsername();
		List<InstanceComparisonComputation> comparisonsOfThisUser = CollectionUtils.filter(comparisons,
				comparison -> comparison.getOptions().getUsername().equals(username));
		return CollectionUtils.sort(comparisonsOfThisUser,
				Comparator.comparingLong(InstanceComparisonComputation::getCreatedOn).reversed());
	}

}
