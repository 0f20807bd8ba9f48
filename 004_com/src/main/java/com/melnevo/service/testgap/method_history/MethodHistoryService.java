/*
 * Answers a GET request for one method, identified by path and character offsets at an optional
 * branch-and-time commit, with its history on that branch: the commits where it was added,
 * modified, renamed, moved or branched, plus test uploads that exercised it. process parses the
 * query and sets per-request fields (alias lookup, repository log index, branch hints) that the
 * helpers read later. collectMethodHistoryEntries finds the method, then addMethodHistoryEntries
 * recurses backwards through in-branch predecessors; at each change it adds the tests seen since
 * that change and a change entry. Entries collect in a reversed TreeSet, and external-analysis
 * entries can be dropped before serializing.
 */
package com.melnevo.service.testgap.method_history;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMethodChangeType;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.LineOffsetUtils;

/**
 * Service returning the method history entries including changes, renamings or
 * movements and points in time where it has been tested.
 */
@ASolmeRioService(id = MethodHistoryService.SERVICE_NAME, scopes = {
		ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the method history entries including changes, renamings or "
		+ "movements and points in time where method has been tested.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<UserResolvedMethodHistoryEntry>", description = "The method for which the "
		+ "method history should be returned is identified by its uniform path, "
		+ "its character-based start and end offset and a optionally a "
		+ "commit that holds for which branch the history should be generated and until when.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter "
				+ "can be used to pass a timestamp giving the time (in milliseconds "
				+ "since 1970) for which the data should be provided. This can "
				+ "optionally be prefixed by the name of the branch, followed by a colon.", required = false),
		@ASolmeRioServiceParameterDoc(name = MethodHistoryService.START_OFFSET_PARAMETER_NAME, description = "The character-based offset in file on which "
				+ "the method starts (at the specified time).", required = true),
		@ASolmeRioServiceParameterDoc(name = MethodHistoryService.END_OFFSET_PARAMETER_NAME, description = "The character-based offset in file on which "
				+ "the method ends (at the specified time).", required = true),
		@ASolmeRioServiceParameterDoc(name = "excludeExternalUploads", description = "Whether to exclude external uploads (e.g. coverage uploads) from the result.") })
public class MethodHistoryService extends SolmeRioServiceBase {

	/** Service name. */
	public static final String SERVICE_NAME = "method-history";

	/** Name of the required start offset parameter */
	public static final String START_OFFSET_PARAMETER_NAME = "startOffset";

	/** Name of the required end offset parameter */
	public static final String END_OFFSET_PARAMETER_NAME = "endOffset";

	/** The repository log. */
	private RepositoryLogIndex repositoryLogIndex;

	// Created anew in each process call before any entry is built; every builder's build call
	// resolves commit authors through it.
	private UserAliasLookup userAliasLookup;

	// Branch names used to pick among several repository log entries that share a test-upload
	// timestamp; reset per request and only ever grown while the recursion walks back.
	private Set<String> branchesThatMightContainTestUpload;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Both offsets must be present, otherwise the request is rejected before any index is
		// opened.
		query.requireParameter(START_OFFSET_PARAMETER_NAME);
		query.requireParameter(END_OFFSET_PARAMETER_NAME);

		boolean excludeExternalUploads = query.getBooleanParameter("excludeExternalUploads");

		String uniformPath = query.getTarget();
		CommitDescriptor commit = getCommitFromQuery(query);
		// Must be assigned before collectMethodHistoryEntries, because every entry builder reads
		// this field.
		userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());

		// The 0 defaults are never used, since both parameters were required above.
		OffsetBasedRegion region = new OffsetBasedRegion(query.getIntParameter(START_OFFSET_PARAMETER_NAME, 0),
				query.getIntParameter(END_OFFSET_PARAMETER_NAME, 0));

		try {
			SortedSet<UserResolvedMethodHistoryEntry> entries = collectMethodHistoryEntries(uniformPath, commit,
					region);
			if (excludeExternalUploads) {
				// A fresh reversed set keeps the same descending order as entries; filterToSet
				// only decides membership.
				SortedSet<UserResolvedMethodHistoryEntry> result = new TreeSet<UserResolvedMethodHistoryEntry>().descendingSet();

				// Drops entries whose repository identifier is exactly "external analysis", i.e.
				// test uploads from external results.
				result.addAll(CollectionUtils.filterToSet(entries,
						entry -> !entry.getRepositoryIdentifier().equals("external analysis")));
				return serializeObjectToHttp(result, query);
			}
			return serializeObjectToHttp(entries, query);
		} catch (SolmeRioException e) {
			// Index and assertion failures become an internal server error carrying the original
			// message.
			throw new InternalServiceException(e.getMessage(), e);
		}
	}

	private SortedSet<UserResolvedMethodHistoryEntry> collectMethodHistoryEntries(String uniformPath,
			CommitDescriptor commit, OffsetBasedRegion region)
			throws BadRequestException, AssertionError, SolmeRioException {
		// Architecture artifact paths carry a prefix that the method index does not use, so it is
		// stripped before lookup.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		}

		// The method is looked up as it was at the requested commit, so the offsets must match
		// that version of the file.
		MethodInfo methodInfo = getMethodInfoAtCommit(uniformPath, region, commit);

		if (methodInfo == null) {
			throw new BadRequestException("No method found for given region.");
		}

		// Stored in a field because change entries and test-upload entries deeper in the recursion
		// both read the log.
		repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
		// Cleared per request; getTestInfoEntries keeps adding branch names to it during the walk.
		branchesThatMightContainTestUpload = new HashSet<>();
		// Since we look in the entries backwards in time, the descending
		// iterator is needed
		SortedSet<UserResolvedMethodHistoryEntry> entries = new TreeSet<UserResolvedMethodHistoryEntry>()
				.descendingSet();

		// The query commit's timestamp is the initial upper bound for tests; with no "t" parameter
		// it is Long.MAX_VALUE.
		addMethodHistoryEntries(uniformPath, region, commit.getBranchName(), commit.getTimestamp(), methodInfo,
				entries);
		return entries;
	}

	// Walks one step back per call. Tests are only emitted at a change, covering the window from
	// that change's predecessor time up to lookForTestsUntil, so tests on unchanged versions are
	// attributed to the next older change. Example: query at 500, unchanged step at 300
	// (predecessor 200), modified step at 200 (predecessor 100): level one emits nothing and keeps
	// 500; level two emits tests in (100, 500] and a MODIFIED entry, then passes 100 down.
	private void addMethodHistoryEntries(String uniformPath, OffsetBasedRegion region, String branchName,
			long lookForTestsUntil, MethodInfo methodInfo, SortedSet<UserResolvedMethodHistoryEntry> entries)
			throws AssertionError, SolmeRioException {
		// Null when the method has no predecessor on this branch; otherwise the predecessor's
		// commit and its index key, from which path and region are decoded.
		final Pair<CommitDescriptor, String> predecessorInBranch = methodInfo.extractPredecessorInBranch(branchName);
		String predecessorInBranchKey = "";
		MethodInfo predecessorInBranchMethodInfo = null;
		long lookForTestsSince = 0;
		// A found key may still yield no MethodInfo, in which case the change type below becomes
		// ADDED or BRANCHED and the recursion stops.
		if (predecessorInBranch != null) {
			predecessorInBranchKey = predecessorInBranch.getSecond();
			predecessorInBranchMethodInfo = getMethodInfoAtCommit(
					MethodInfoIndex.getUniformPath(predecessorInBranchKey),
					MethodInfoIndex.getRegion(predecessorInBranchKey), predecessorInBranch.getFirst());
			// Tests after this predecessor's commit belong to the current version.
			lookForTestsSince = predecessorInBranch.getFirst().getTimestamp();
		} else {
			// This means we are at the branching point or have no
			// predecessor Add all tests we find and break
			entries.addAll(getTestInfoEntries(uniformPath, region, branchName, lookForTestsSince,
					methodInfo.getLastInfoUpdateCommit().getTimestamp(), methodInfo));
			lookForTestsSince = methodInfo.getLastInfoUpdateCommit().getTimestamp();
		}
		EMethodChangeType methodChangeType = getMethodChangeType(methodInfo, predecessorInBranchMethodInfo);

		// Short-circuit matters: with no predecessor info the type is never UNCHANGED, so
		// methodRenamedOrMoved only runs with non-null predecessor data.
		if (!methodChangeType.equals(EMethodChangeType.UNCHANGED)
				|| methodRenamedOrMoved(uniformPath, methodInfo, predecessorInBranch, predecessorInBranchMethodInfo)) {
			addTestAndRepoChangeMethodHistoryEntries(uniformPath, region, branchName, lookForTestsUntil, methodInfo,
					entries, predecessorInBranch, predecessorInBranchMethodInfo, lookForTestsSince, methodChangeType);
			// we update the lookForTestsUntil for the next iteration of
			// this method ans for the last step.
			lookForTestsUntil = lookForTestsSince;
		}
		// Recursion ends at the first version without in-branch predecessor info.
		if (predecessorInBranchMethodInfo != null) {
			addMethodHistoryEntries(MethodInfoIndex.getUniformPath(predecessorInBranchKey),
					MethodInfoIndex.getRegion(predecessorInBranchKey), branchName, lookForTestsUntil,
					predecessorInBranchMethodInfo, entries);
		}
	}

	private void addTestAndRepoChangeMethodHistoryEntries(String uniformPath, OffsetBasedRegion region,
			String branchName, long lookForTestsUntil, MethodInfo methodInfo,
			SortedSet<UserResolvedMethodHistoryEntry> entries, Pair<CommitDescriptor, String> predecessorInBranch,
			MethodInfo predecessorMethodInfo, long lookForTestsSince, EMethodChangeType methodChangeType)
			throws SolmeRioException, StorageException {
		// Tests strictly after lookForTestsSince and read as of lookForTestsUntil are added before
		// the change entry itself.
		List<UserResolvedMethodHistoryEntry> testInfoEntries = getTestInfoEntries(uniformPath, region, branchName,
				lookForTestsSince, lookForTestsUntil, methodInfo);
		entries.addAll(testInfoEntries);
		// Log entry of the commit that last updated this method's info supplies author and commit
		// details.
		RepositoryLogEntry commitDetails = repositoryLogIndex.getEntry(methodInfo.getLastInfoUpdateCommit());
		entries.add(createMethodHistoryEntry(uniformPath, region, methodInfo, predecessorInBranch, predecessorMethodInfo,
				methodChangeType, commitDetails));
		addBranchExternMethodOrigin(methodInfo, entries, methodChangeType);
	}

	private void addBranchExternMethodOrigin(MethodInfo methodInfo, SortedSet<UserResolvedMethodHistoryEntry> entries,
			EMethodChangeType methodChangeType) throws StorageException {
		// Only for versions that came from another branch is an extra BRANCH_ORIGIN entry added
		// for the originating method.
		if (methodChangeType == EMethodChangeType.BRANCHED_MODIFIED
				|| methodChangeType == EMethodChangeType.BRANCHED_UNCHANGED) {
			// The first calculated predecessor is taken as the origin; its path and region
			// describe the method on the source branch.
			AssociatedMethodInfo branchExternMethodOrigin = methodInfo
					.calculatePredecessors(getProjectStorageSystem()).get(0);
			// The origin entry uses the log entry of the first predecessor commit, not of this
			// branch's commit.
			entries.add(createMethodHistoryEntry(branchExternMethodOrigin.getUniformPath(),
					branchExternMethodOrigin.getAssociatedRegion(), branchExternMethodOrigin, null, null,
					EMethodChangeType.BRANCH_ORIGIN,
					repositoryLogIndex.getEntry(methodInfo.extractFirstPredecessorCommit().get())));
		}
	}

	private UserResolvedMethodHistoryEntry createMethodHistoryEntry(String uniformPath, OffsetBasedRegion region,
			MethodInfo methodInfo, Pair<CommitDescriptor, String> predecessorInBranch, MethodInfo predecessorMethodInfo,
			EMethodChangeType methodChangeType, RepositoryLogEntry commitDetails) throws StorageException {
		// Start line is derived from the file text at the method's last update commit, so offsets
		// and text come from the same version.
		int startLine = getLineBasedRegion(uniformPath, region, methodInfo.getLastInfoUpdateCommit()).getStart();
		// Dummy predecessor commits are removed from the parents recorded on the entry.
		ParentedCommitDescriptor commit = new ParentedCommitDescriptor(methodInfo.getLastInfoUpdateCommit(),
				CollectionUtils.filter(methodInfo.extractPredecessorCommits(),
						parentCommit -> !MethodInfo.isDummyCommit(parentCommit)));
		// These types have no in-branch predecessor, so no origin path or name is set; MODIFIED
		// and renamed-or-moved entries always have one.
		if (methodChangeType == EMethodChangeType.ADDED || methodChangeType == EMethodChangeType.BRANCHED_MODIFIED
				|| methodChangeType == EMethodChangeType.BRANCHED_UNCHANGED
				|| methodChangeType == EMethodChangeType.BRANCH_ORIGIN) {
			return new UserResolvedMethodHistoryEntryBuilder(commit, uniformPath, region, startLine,
					methodInfo.getMethodName(), commitDetails, methodChangeType).build(userAliasLookup);
		}
		// Origin path comes from the predecessor key and origin name from the predecessor's method
		// name.
		return new UserResolvedMethodHistoryEntryBuilder(commit, uniformPath, region, startLine,
				methodInfo.getMethodName(), commitDetails, methodChangeType)
						.setOriginPath(MethodInfoIndex.getUniformPath(predecessorInBranch.getSecond()))
						.setOriginMethodName(predecessorMethodInfo.getMethodName()).build(userAliasLookup);
	}

	// Region changes alone do not count; only a different name or a different file path does.
	private static boolean methodRenamedOrMoved(String uniformPath, MethodInfo methodInfo,
			Pair<CommitDescriptor, String> predecessorInBranch, MethodInfo predecessorMethodInfo) {
		boolean methodWasRenamed = !predecessorMethodInfo.getMethodName().equals(methodInfo.getMethodName());
		boolean methodWasMoved = !MethodInfoIndex.getUniformPath(predecessorInBranch.getSecond()).equals(uniformPath);
		return methodWasRenamed || methodWasMoved;
	}

	private List<UserResolvedMethodHistoryEntry> getTestInfoEntries(String uniformPath, OffsetBasedRegion region,
			String branchName, long lookForTestsSince, long lookForTestsUntil, MethodInfo methodInfo)
			throws SolmeRioException {
		// Hints accumulate: the current branch plus the branches of all real predecessor commits,
		// so older steps also see branches named by newer ones.
		branchesThatMightContainTestUpload.add(branchName);
		methodInfo.extractPredecessorCommits().forEach(commit -> {
			if (!MethodInfo.isDummyCommit(commit)) {
				branchesThatMightContainTestUpload.add(commit.getBranchName());
			}
		});
		return getMethodTestInfo(lookForTestsSince, lookForTestsUntil, branchName,
				MethodInfoIndex.makeKeyFromPathAndRegion(uniformPath, region), methodInfo.getMethodName(),
				branchesThatMightContainTestUpload);
	}

	// Picks the kind of change between this version and its in-branch predecessor, from
	// predecessor presence and last-changed timestamps.
	private static EMethodChangeType getMethodChangeType(MethodInfo methodInfo,
			MethodInfo predecessorInBranchMethodInfo) {
		// Dummy predecessor commits do not count as a real origin in another branch.
		boolean hasPredecessorInAnyBranch = methodInfo.getPredecessorCommitsWithKeys().stream()
				.anyMatch(predecessor -> !MethodInfo.isDummyCommit(predecessor.getFirst()));
		// A real predecessor exists elsewhere but none here, so the method entered this branch by
		// branching.
		if (hasPredecessorInAnyBranch && predecessorInBranchMethodInfo == null) {
			// Equal timestamps mean the method's last change happened in the very commit that
			// created this info, e.g. both 400 gives BRANCHED_MODIFIED, 350 versus 400 gives
			// BRANCHED_UNCHANGED.
			if (methodInfo.getLastChangedTimestamp() == methodInfo.getLastInfoUpdateCommit().getTimestamp()) {
				return EMethodChangeType.BRANCHED_MODIFIED;
			}
			return EMethodChangeType.BRANCHED_UNCHANGED;
		}
		if (predecessorInBranchMethodInfo == null) {
			// No predecessor anywhere: the method was newly added.
			return EMethodChangeType.ADDED;
		}
		// Differing last-changed timestamps mean the body changed between the two versions.
		if (methodInfo.getLastChangedTimestamp() != predecessorInBranchMethodInfo.getLastChangedTimestamp()) {
			return EMethodChangeType.MODIFIED;
		}
		return EMethodChangeType.UNCHANGED;
	}

	private MethodInfo getMethodInfoAtCommit(String uniformPath, OffsetBasedRegion region, CommitDescriptor commit)
			throws StorageException {
		// The index is read at the commit's branch and timestamp, giving the method as it existed
		// then.
		MethodInfoIndex methodInfoIndex = openProjectIndex(MethodInfoIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));

		return methodInfoIndex.getMethodInfo(uniformPath, region);
	}

	// Returns at most one TESTED entry per partition: the newest upload in that partition after
	// startTimestamp that overlaps the method's region.
	private List<UserResolvedMethodHistoryEntry> getMethodTestInfo(long startTimestamp, long endTimestamp,
			String branchName, String key, String methodName, Set<String> branchHintsForTestUploads)
			throws SolmeRioException {
		List<UserResolvedMethodHistoryEntry> result = new ArrayList<>();
		// Partitions are taken from the branch head, not from the historical time window.
		List<String> partitions = getAllPartitions(branchName);

		// The test index and the partition update times are both read as of endTimestamp.
		HistoryAccessOption readTimestamp = HistoryAccessOption.readTimestamp(branchName, endTimestamp);
		final MethodLastTestedIndex methodLastTestedIndex = openProjectIndex(MethodLastTestedIndex.class,
				readTimestamp);
		final Map<String, Long> latestTimestampByPartition = openProjectIndex(
				ExternalResultsPartitionLastUpdateIndex.class, readTimestamp).getPartitionToLastUpdateTimestampMap();
		List<AssociatedMethodTimestamp> testInfos = methodLastTestedIndex.getTestInfosForPartitionsAndExactPath(
				partitions, MethodInfoIndex.getUniformPath(key), latestTimestampByPartition);
		OffsetBasedRegion region = MethodInfoIndex.getRegion(key);
		// Keeps infos overlapping the region and strictly newer than startTimestamp, sorted newest
		// first.
		List<AssociatedMethodTimestamp> executedMethods = testInfos.stream().filter(
				info -> info.getAssociatedRegion().overlaps(region) && info.getTimestamp() > startTimestamp)
				.sorted((e1, e2) -> Long.compare(e2.getTimestamp(), e1.getTimestamp())).collect(Collectors.toList());
		for (String partition : partitions) {
			// Because of the newest-first order, findFirst yields the latest upload per partition.
			// Example: partition A tested at 150 and 180, start 100, gives one entry for A at 180.
			AssociatedMethodTimestamp executedMethod = executedMethods.stream()
					.filter(e -> e.getPartition().equals(partition)).findFirst().orElse(null);
			if (executedMethod != null) {
				RepositoryLogEntry entry = getRepositoryLogEntryForTestUpload(repositoryLogIndex,
						executedMethod.getTimestamp(), branchHintsForTestUploads);
				// Every kept upload must map to a log entry; otherwise an assertion error aborts
				// the request.
				CCSMAssert.isNotNull(entry,
						"Could not find entry for test upload in the repository log for timestamp "
								+ executedMethod.getTimestamp() + ".");
				result.add(new UserResolvedMethodHistoryEntryBuilder(entry.getCommit(),
						executedMethod.getUniformPath(), region, 0, methodName, entry, EMethodChangeType.TESTED)
								.setTestPartition(executedMethod.getPartition()).build(userAliasLookup));
			}
		}
		return result;
	}

	// Looks up log entries in the range from timestamp to timestamp + 1. None gives null and a
	// single entry is returned directly; with several, the first whose branch is in the hints
	// wins, else null.
	static RepositoryLogEntry getRepositoryLogEntryForTestUpload(RepositoryLogIndex repositoryLogIndex, long timestamp,
			Set<String> branchHintsForConflicts) throws StorageException {
		List<RepositoryLogEntry> potentialLogEntries = repositoryLogIndex.getEntries(timestamp, timestamp + 1);
		if (potentialLogEntries.isEmpty()) {
			return null;
		}
		if (potentialLogEntries.size() == 1) {
			return potentialLogEntries.get(0);
		}
		return potentialLogEntries.stream()
				.filter(logEntry -> branchHintsForConflicts.contains(logEntry.getCommit().getBranchName())).findFirst()
				.orElse(null);
	}

	private List<String> getAllPartitions(String branchName) throws StorageException {
		MethodLastTestedIndex index = openProjectIndex(MethodLastTestedIndex.class,
				HistoryAccessOption.readHead(branchName));

		// Copied into a new list before returning.
		return new ArrayList<>(index.getPartitions());
	}

	private LineBasedRegion getLineBasedRegion(String uniformPath, OffsetBasedRegion region, CommitDescriptor commit)
			throws StorageException {
		TokenElementIndex tokenElementStore = openProjectIndex(TokenElementIndex.class, "content",
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		// Token element "content" holds the file text at that commit, which the converter maps
		// from character offsets to lines.
		TokenElementInfo tokenElement = tokenElementStore.getValue(uniformPath);
		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(tokenElement.getText());
		return LineOffsetUtils.convertToLineRegion(region, lineOffsetConverter);
	}

	private CommitDescriptor getCommitFromQuery(HttpQuery query) throws BadRequestException, StorageException {
		Map<String, String[]> parameters = query.getParameters();
		// Only the first value of "t" is parsed, as branch and timestamp.
		if (parameters.containsKey("t")) {
			return parseCommit(parameters.get("t")[0]);
		}

		// Without "t", the default branch at Long.MAX_VALUE means its latest state.
		return new CommitDescriptor(getDefaultBranchName(), Long.MAX_VALUE);
	}
}
