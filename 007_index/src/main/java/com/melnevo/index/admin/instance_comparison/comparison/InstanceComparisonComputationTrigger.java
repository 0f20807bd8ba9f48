package com.melnevo.index.admin.instance_comparison.comparison;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreation;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationIndex;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributionBase;
import com.melnevo.index.admin.instance_import.InstanceCredentials;
import com.melnevo.index.backup.StatusReportingTriggerBase;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUris;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Trigger which processes the requested instance comparisons.
 */
public class InstanceComparisonComputationTrigger
		extends StatusReportingTriggerBase<InstanceComparisonComputation, InstanceComparisonComputationIndex> {

	/**
	 * Limits each single HTTP call. The one-day limit in isTimeout bounds the overall polling
	 * separately.
	 */
	private static final Duration REMOTE_SNAPSHOT_READ_TIMEOUT = Duration.ofMinutes(1);

	public InstanceComparisonComputationTrigger() {
		super(InstanceComparisonComputationIndex.class);
	}

	@Override
	protected void performAction() throws SolmeRioException, ExecutionCanceledException {
		// Any Throwable, including cancellation and runtime exceptions, first marks the status as
		// failed and is then rethrown unchanged.
		try {
			performActionUnsafe();
		} catch (Throwable e) {
			status.setFailed(e);
			throw e;
		}
	}

	private void performActionUnsafe() throws SolmeRioException, ExecutionCanceledException {
		InstanceComparisonComputationOptions options = status.getOptions();

		InstanceComparisonSnapshotCreation remoteSnapshot;
		try {
			remoteSnapshot = fetchRemoteSnapshot(options.getRemoteSnapshotId(),
					options.getRemoteInstanceCredentials());
		} catch (ServiceCallException e) {
			throw new SolmeRioException("Failed to read remote snapshot " + status.getOptions().getRemoteSnapshotId(), e);
		}
		// The remote snapshot is fetched before the local one is awaited, so the remote name and
		// version are recorded even if the local snapshot later fails.
		status.setRemoteInstanceName(remoteSnapshot.getInstanceName());
		status.setRemoteInstanceMelnevoVersion(remoteSnapshot.getMelnevoVersion());

		InstanceComparisonSnapshotCreation localSnapshot = readLocalSnapshot(options.getLocalSnapshotId());
		addProcessedProjectsOverview(localSnapshot.getProjectComparisonInputs(),
				remoteSnapshot.getProjectComparisonInputs());
		processGlobalInputs(localSnapshot.getGlobalComparisonInputs(), remoteSnapshot.getGlobalComparisonInputs());
		processProjectInputs(localSnapshot.getProjectComparisonInputs(), remoteSnapshot.getProjectComparisonInputs());

		status.setCompleted();
	}

	/**
	 * Generates a list of "Projects processed" for the overview of results.
	 */
	private void addProcessedProjectsOverview(List<ProjectComparisonContributionBase> localComparisonInputs,
			List<ProjectComparisonContributionBase> remoteComparisonInputs) {
		// Projects from both instances are merged into a set, so a project present on both sides
		// is listed once.
		status.addProcessedProjects(
				Stream.of(localComparisonInputs, remoteComparisonInputs)
						.flatMap(List::stream)
						.map(ProjectComparisonContributionBase::getProject)
						.collect(Collectors.toSet())
		);
	}

	/**
	 * Reads the local instance's snapshot with the given ID.
	 *
	 * @throws SolmeRioException If the local snapshot can't be found, it failed to be created or the creation of it
	 *                         takes too long.
	 */
	private InstanceComparisonSnapshotCreation readLocalSnapshot(String localSnapshotId)
			throws SolmeRioException, ExecutionCanceledException {
		InstanceComparisonSnapshotCreationIndex statusIndex = indexLayer.openGlobalIndex(
				InstanceComparisonSnapshotCreationIndex.class);
		// Polls once per second and checks cancellation each round. It ends only on success,
		// failure, a missing snapshot, the one-day timeout or cancellation.
		while (true) {
			verifyNotCanceled();
			InstanceComparisonSnapshotCreation localSnapshot = statusIndex.getValue(localSnapshotId);
			// A missing local snapshot counts as a failure at once; the loop never waits for it to
			// appear.
			if (localSnapshot == null || localSnapshot.getStatus() == EInstanceComparisonStatus.FAILURE) {
				throw new SolmeRioException("Failed to read local snapshot " + localSnapshotId);
			}

			if (localSnapshot.getStatus() == EInstanceComparisonStatus.SUCCESS) {
				return localSnapshot;
			}

			if (isTimeout(status)) {
				throwTimeoutException();
			}
			// local snapshot is being processed - retry in a while.
			ThreadUtils.sleep(1000);
		}
	}

	/**
	 * Throws an exception with information that the data given to compare couldn't be read in a timely manner.
	 *
	 * @throws SolmeRioException thrown exception containing information about the failure of reading data to compare
	 */
	private void throwTimeoutException() throws SolmeRioException {
		throw new SolmeRioException("The comparison with ID " + status.getId() + " took to long to process.");
	}

	/**
	 * Returns {@code true} if computing the instance comparison exceeds a defined maximal time. Otherwise, returns
	 * {@code false}.
	 */
	private static boolean isTimeout(InstanceComparisonComputation computation) {
		// getCreatedOn is in milliseconds and is cut to whole seconds, e.g. 1700000000123 becomes
		// 1700000000. The limit is one day from creation of the computation, not from the start of
		// a wait, so the remote and local polling loops share this single budget.
		LocalDateTime createdOn = LocalDateTime.ofEpochSecond(computation.getCreatedOn() / 1000, 0, ZoneOffset.UTC);
		return LocalDateTime.now(ZoneOffset.UTC).isAfter(createdOn.plusDays(1));
	}

	private InstanceComparisonSnapshotCreation fetchRemoteSnapshot(String remoteSnapshotId,
			InstanceCredentials remoteInstanceCredentials) throws ServiceCallException, SolmeRioException,
			ExecutionCanceledException {
		ServerDetails serverDetails = remoteInstanceCredentials.toServerDetails()
				.withTimeOut(REMOTE_SNAPSHOT_READ_TIMEOUT);

		// Only a null result from the IDs endpoint counts as legacy. A failing call returns false,
		// so connection problems show up in the later calls instead.
		if (isLegacyInstance(serverDetails)) {
			throw new SolmeRioException("Remote instance does not support instance comparison!");
		}

		// With no ID given, the remote instance must hold exactly one snapshot. Zero or several
		// make determineSnapshotId throw.
		if (StringUtils.isEmpty(remoteSnapshotId)) {
			// if no snapshot id is given, only accept remote instances with exactly one snapshot
			remoteSnapshotId = determineSnapshotId(serverDetails);
		}

		while (true) {
			verifyNotCanceled();
			EInstanceComparisonStatus remoteSnapshotStatus = fetchRemoteSnapshotStatus(serverDetails,
					remoteSnapshotId);
			if (remoteSnapshotStatus == EInstanceComparisonStatus.FAILURE) {
				throw new SolmeRioException(
						"Remote instance failed to provide snapshot (debug failure reason in remote worker log): " +
								remoteSnapshotId);
			}

			if (remoteSnapshotStatus == EInstanceComparisonStatus.SUCCESS) {
				return doFetchRemoteSnapshot(remoteSnapshotId, serverDetails);
			}

			if (isTimeout(status)) {
				throwTimeoutException();
			}
			// remote snapshot is being processed - retry in a while.
			ThreadUtils.sleep(1000);

		}
	}

	private static InstanceComparisonSnapshotCreation doFetchRemoteSnapshot(String remoteSnapshotId,
			ServerDetails serverDetails) throws ServiceCallException {
		// Failed preconditions throw IllegalArgumentException, not ServiceCallException. It is
		// therefore not wrapped into the SolmeRioException in performActionUnsafe, but it still
		// marks the status as failed through performAction.
		checkPreconditions(serverDetails.getUrl(), remoteSnapshotId);
		return HttpRequest.with(serverDetails, HttpRequest.get(
				IDeserializationFormat.fromJson(InstanceComparisonSnapshotCreation.class),
				ServiceClientUris.getGlobal("instance-comparison/snapshots/" + remoteSnapshotId, serverDetails)));
	}

	/**
	 * Determines if the instance is a legacy instance by checking whether the snapshot IDs endpoint returns no
	 * result.
	 */
	public static boolean isLegacyInstance(ServerDetails serverDetails) {
		try {
			return HttpRequest.with(serverDetails, HttpRequest.get(
					IDeserializationFormat.fromJsonList(String.class),
					ServiceClientUris.getGlobal("instance-comparison/snapshots/ids", serverDetails))) == null;
		} catch (Exception ignored) {
			// a failing call is not taken as a sign of a legacy instance
			return false;
		}
	}

	private void processGlobalInputs(List<GlobalComparisonContributionBase> localComparisonInputs,
			List<GlobalComparisonContributionBase> remoteComparisonInputs)
			throws ExecutionCanceledException {
		Map<String, GlobalComparisonContributionBase> localComparisonInputMap = buildComparisonInputMap(
				localComparisonInputs);
		Map<String, GlobalComparisonContributionBase> remoteComparisonInputMap = buildComparisonInputMap(
				remoteComparisonInputs);

		Set<String> localKeys = localComparisonInputMap.keySet();
		Set<String> remoteKeys = remoteComparisonInputMap.keySet();

		HashSet<String> inputKeysFromBothInstances = CollectionUtils.intersectionSet(localKeys, remoteKeys);
		// Keys are sorted so that results are added in a stable order across runs.
		for (String key : CollectionUtils.sort(inputKeysFromBothInstances)) {
			verifyNotCanceled();
			status.addGlobalResult(localComparisonInputMap.get(key).computeComparisonResult(
					remoteComparisonInputMap.get(key)));
		}

		// Keys present on only one side are not compared. They are reported as unprocessed, also
		// in sorted order.
		HashSet<String> inputKeysOnlyLocal = CollectionUtils.differenceSet(localKeys, remoteKeys);
		HashSet<String> inputKeysOnlyRemote = CollectionUtils.differenceSet(remoteKeys, localKeys);
		status.addUnprocessedGlobalInputs(CollectionUtils.map(CollectionUtils.sort(inputKeysOnlyLocal),
						localComparisonInputMap::get),
				CollectionUtils.map(CollectionUtils.sort(inputKeysOnlyRemote), remoteComparisonInputMap::get));
	}

	private void processProjectInputs(List<ProjectComparisonContributionBase> localComparisonInputs,
			List<ProjectComparisonContributionBase> remoteComparisonInputs)
			throws ExecutionCanceledException {
		Map<String, ProjectComparisonContributionBase> localComparisonInputMap = buildComparisonInputMap(
				localComparisonInputs);
		Map<String, ProjectComparisonContributionBase> remoteComparisonInputMap = buildComparisonInputMap(
				remoteComparisonInputs);

		Set<String> localKeys = localComparisonInputMap.keySet();
		Set<String> remoteKeys = remoteComparisonInputMap.keySet();

		HashSet<String> inputKeysFromBothInstances = CollectionUtils.intersectionSet(localKeys, remoteKeys);
		for (String key : CollectionUtils.sort(inputKeysFromBothInstances)) {
			verifyNotCanceled();
			status.addProjectResult(localComparisonInputMap.get(key).computeComparisonResult(
					remoteComparisonInputMap.get(key)));
		}

		HashSet<String> inputKeysOnlyLocal = CollectionUtils.differenceSet(localKeys, remoteKeys);
		HashSet<String> inputKeysOnlyRemote = CollectionUtils.differenceSet(remoteKeys, localKeys);
		status.addUnprocessedProjectInputs(CollectionUtils.map(CollectionUtils.sort(inputKeysOnlyLocal),
						localComparisonInputMap::get),
				CollectionUtils.map(CollectionUtils.sort(inputKeysOnlyRemote), remoteComparisonInputMap::get));
	}

	/**
	 * Creates a mapping from the {@code List} of given inputs in the form of mapping from the contribution's key to the
	 * contribution itself.
	 *
	 * @param comparisonInputs List of contributions, each entry will be added to the mapping.
	 */
	private static <CONTRIBUTION_TYPE extends InstanceComparisonContributionBase> Map<String, CONTRIBUTION_TYPE> buildComparisonInputMap(
			List<CONTRIBUTION_TYPE> comparisonInputs) {
		// Collectors.toMap throws IllegalStateException on a duplicate key, so two contributions
		// with the same contribution key abort the whole comparison.
		return comparisonInputs.stream()
				.collect(Collectors.toMap(InstanceComparisonContributionBase::makeContributionKey,
						Function.identity()));
	}

	/**
	 * Fetches the {@link EInstanceComparisonStatus status} of a given remote snapshot.
	 */
	private static EInstanceComparisonStatus fetchRemoteSnapshotStatus(ServerDetails serverDetails,
			String remoteSnapshotId) throws ServiceCallException {

		checkPreconditions(serverDetails.getUrl(), remoteSnapshotId);

		EInstanceComparisonStatus remoteSnapshotStatus = HttpRequest.with(serverDetails, HttpRequest.get(
				IDeserializationFormat.fromJson(EInstanceComparisonStatus.class),
				ServiceClientUris.getGlobal("instance-comparison/snapshots/" + remoteSnapshotId + "/status",
						serverDetails)));
		// A null status is turned into a ServiceCallException, which performActionUnsafe wraps
		// into a SolmeRioException naming the snapshot.
		if (remoteSnapshotStatus == null) {
			throw new ServiceCallException("Service call failed: Status of snapshot with ID " + remoteSnapshotId +
					" was not found.");
		}

		return remoteSnapshotStatus;
	}

	private static void checkPreconditions(String remoteUrl, String remoteSnapshotId) {
		Preconditions.checkArgument(!StringUtils.isEmpty(remoteUrl), "Remote URL must be given");
		Preconditions.checkArgument(!StringUtils.isEmpty(remoteSnapshotId), "Remote snapshot ID must be given");

		// The prefix check accepts both http and https URLs.
		Preconditions.checkArgument(remoteUrl.startsWith("http"),
				"Remote Melnevo URL \"%s\" doesn't have a valid protocol", remoteUrl);
	}

	/**
	 * Determines the snapshotId of the remote instance, but only if there is exactly one snapshot.
	 *
	 * @throws SolmeRioException If there is no snapshot or more than one snapshot.
	 */
	private static String determineSnapshotId(ServerDetails remoteInstanceServerDetails)
			throws ServiceCallException, SolmeRioException {
		List<String> snapshotIds = HttpRequest.with(remoteInstanceServerDetails,
				HttpRequest.get(IDeserializationFormat.fromJsonList(String.class),
						ServiceClientUris.getGlobal("instance-comparison/snapshots/ids",
								remoteInstanceServerDetails)));

		if (snapshotIds.isEmpty()) {
			throw new SolmeRioException("No snapshots found on remote instance.");
		} else if (snapshotIds.size() > 1) {
			throw new SolmeRioException("More than one snapshot found on remote instance.");
		}

		return Iterables.getOnlyElement(snapshotIds);
	}

	@Override
	public int getRescheduleDelaySeconds() {
		// The trigger is rescheduled after one second.
		return 1;
	}
}
