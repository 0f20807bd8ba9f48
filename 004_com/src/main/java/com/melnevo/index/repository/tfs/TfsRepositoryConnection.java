package com.melnevo.index.repository.tfs;

import com.microsoft.tfs.core.clients.versioncontrol.GetItemsOptions;
import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.BranchObject;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Change;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.DeletedState;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemIdentifier;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemSet;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.MergeSource;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.specs.ItemSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.ChangesetVersionSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.DateVersionSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.LatestVersionSpec;
import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;
import com.melnevo.core.rest.RestClientUtils;
import com.melnevo.core.tfs.IChangesetsRestClient;
import com.melnevo.core.tfs.TfsConnection;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.math.MathUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Repository connection implementation for the TFS.
 */
public class TfsRepositoryConnection extends RepositoryConnectionBase {

	/** The prefix prepended to work item IDs in commit messages */
	public static final String WORK_ITEM_REFERENCE_PREFIX = "WI#";

	/** Number of revisions requested per iteration when expanding the commit tree */
	private static final int REVISION_CHUNK_SIZE = 1000;

	/** Revision origin information used when no origin is known. */
	private static final Pair<String, CommitDescriptor> EMPTY_ORIGIN_INFO = new Pair<>(
			null, null);

	/** The TFS connection used by this connection object. */
	private TfsConnection tfsConnection;

	/** The TFS client we use to talk with the server */
	private final VersionControlClient versionControlClient;

	/**
	 * The TFS base path we check.
	 * <p>
	 * This always ends in a slash (/). When branching is enabled, this is just
	 * the common prefix of all branches.
	 */
	private final String basePath;

	/** 
	 * Suffix for the branch path (e.g. trunk)
	 */
	private final String branchPathSuffix;

	/** The locations below which branches should be detected. */
	private final List<String> branchLookupPaths;

	/** The commit explicitly configured as start revision (may be null) */
	private Integer startRevision;

	/** The commit explicitly configured as end revision (may be null) */
	private Integer endRevision;

	/**
	 * Stores TFS paths with uniform casing (always corresponding to first add)
	 * for all files present at the currently scanned revision.
	 */
	private final UniformPathCasingIndex uniformPathCasingIndex;

	/**
	 * Remembers repository information such as start revision, last scan
	 * revision and known branches.
	 */
	private final TfsRepositoryInfoIndex repositoryInfoIndex;

	/** Logger */
	private final ILogger logger;

	/** Caches the timestamps of revisions */
	private final Map<Integer, Long> revisionToTimestampCache = new HashMap<>();

	/** Rest client for changesets REST API */
	private final IChangesetsRestClient changesetsRestClient;

	/**
	 * The start and end dates are parsed and resolved to revisions in the
	 * constructor. Invalid date strings cause an
	 * {@link IllegalArgumentException}.
	 */
	public TfsRepositoryConnection(String connectionIdentifier,
			String defaultBranchName, URI serverAddress, String basePath,
			String branchPathSuffix, List<String> branchLookupPaths, UsernamePasswordCredentials credentials,
			IncludeExcludeAntPatternSupport codePatternSupport,
			String startDateOrRevision, String endDateOrRevision,
			boolean branchingEnabled,
			IncludeExcludeRegexSupport branchPatternSupport,
			UniformPathCasingIndex uniformPathCasingIndex,
			TfsRepositoryInfoIndex repositoryInfoIndex, ILogger logger)
			throws RepositoryException {
		super(connectionIdentifier, defaultBranchName, codePatternSupport, new IncludeExcludeAntPatternSupport(),
				startDateOrRevision, endDateOrRevision, branchingEnabled,
				branchPatternSupport);
		this.branchPathSuffix = branchPathSuffix;
		this.branchLookupPaths = branchLookupPaths;
		this.uniformPathCasingIndex = uniformPathCasingIndex;
		this.repositoryInfoIndex = repositoryInfoIndex;
		this.logger = logger;
		try {
			tfsConnection = new TfsConnection(serverAddress, credentials);
			this.versionControlClient = tfsConnection.getVersionControlClient();
			this.changesetsRestClient = tfsConnection.createChangesetsRestClient();

			// normalize base path
			if (!basePath.endsWith("/")) {
				// Example: "$/Proj" becomes "$/Proj/", so later concatenations such as basePath +
				// branchName + "/" form valid server paths.
				basePath = basePath + "/";
			}

			this.basePath = basePath;
		} catch (Exception e) {
			// The caller gets no object to close when the constructor throws, so the connection is
			// closed here.
			TfsConnection.closeSafely(tfsConnection);
			throw new RepositoryException(e);
		}
		// This must run after basePath and versionControlClient are set, because the date lookup
		// queries history below basePath.
		try {
			this.startRevision = determineStartRevision();
			this.endRevision = determineEndRevision();
		} catch (RepositoryException | RuntimeException e) {
			TfsConnection.closeSafely(tfsConnection);
			throw e;
		}
	}

	// BEGIN START REVISION

	/**
	 * Determines the start revision. We prefer the stored value if available
	 * and fall back to user input otherwise. Can only return <code>null</code>
	 * if the date string does not specify any revisions at all.
	 */
	private Integer determineStartRevision() throws RepositoryException {

		// The start date resolves to the first changeset after the date and falls back to the last
		// one before it.
		return initRevision(basePath, startDateOrRevision, (ds) -> {
			return this.getFirstRevision(ds, false);
		}, () -> {
			return repositoryInfoIndex.getStartRevision();
		}, (revision) -> {
			repositoryInfoIndex.setStartRevision(revision);
		});
	}

	/**
	 * Determines the end revision. We prefer the stored value if available and
	 * fall back to user input otherwise. Can only return <code>null</code> if
	 * the date string does not specify any revisions at all.
	 */
	private Integer determineEndRevision() throws RepositoryException {
		// The end date resolves to the last changeset before the date and falls back to the first
		// one after it.
		return initRevision(basePath, endDateOrRevision, (ds) -> {
			return this.getFirstRevision(ds, true);
		}, () -> {
			return repositoryInfoIndex.getEndRevision();
		}, (revision) -> {
			repositoryInfoIndex.setEndRevision(revision);
		});
	}

	/**
	 * Determines either the startRevision or the endRevision. We prefer the
	 * stored value if available and fall back to user input otherwise. Can
	 * only return <code>null</code> if the date string does not specify any
	 * revisions at all.
	 */
	static private Integer initRevision(String basePath, String dateOrRevision,
			Function<DateVersionSpec, Integer> changeSetIdRetriever,
			CollectionUtils.SupplierWithException<OptionalInt, StorageException> cacheReadFunction,
			CollectionUtils.ConsumerWithException<Integer, StorageException> cacheWriteFunction)
			throws RepositoryException {
		try {
			// A stored value always wins over the configured string. Once a revision has been
			// resolved and cached, changing the configured date or revision has no effect.
			OptionalInt cachedRevision = cacheReadFunction.get();
			if (cachedRevision.isPresent()) {
				return cachedRevision.getAsInt();
			}

			if (StringUtils.isEmpty(dateOrRevision)) {
				return null;
			}

			Optional<Calendar> calendar = ConnectorUtils
					.parseDate(dateOrRevision).map(GregorianCalendar::from);

			if (!calendar.isPresent()) {
				// Anything that is not a date must be a revision number. Otherwise the
				// NumberFormatException, an IllegalArgumentException, propagates out of the
				// constructor.
				int parsedRevision = Integer.parseInt(dateOrRevision);
				cacheWriteFunction.accept(parsedRevision);
				return parsedRevision;
			}

			Optional<Integer> result = calendar
					.map((date) -> changeSetIdRetriever
							.apply(new DateVersionSpec(date)));

			// The result is empty when the retriever returned null, because Optional.map turns
			// null into empty. That happens when no changeset exists on either side of the date.
			if (!result.isPresent()) {
				throw new RepositoryException(
						"No revisions found in " + basePath);
			}

			cacheWriteFunction.accept(result.get());
			return result.get();
		} catch (StorageException ex) {
			throw new RepositoryException(ex);
		}
	}

	/**
	 * Uses the TFS query history API to get the start revisions.
	 *
	 * @param older
	 *            If true, returns the last revision older than the given
	 *            revision. If there is no such revision, the first revision
	 *            after the given revision is returned.<br>
	 *            If false, the first revision newer than the given revision is
	 *            returned and if there is no such revision, the last revision
	 *            older than the given revision is returned.
	 */
	private Integer getFirstRevision(DateVersionSpec version, boolean older) {
		Integer revision;
		if (older) {
			// find last revision older than given revision
			revision = getFirstRevisionBefore(version);
		} else {
			// find first revision newer than given revision
			revision = getFirstRevisionAfter(version);
		}
		// Each direction falls back to the other, so null is only returned when the path has no
		// changesets at all.
		if (revision == null && older) {
			// since there's no revision older than the given revision, we return
			// the lowest revision that's greater.
			revision = getFirstRevisionAfter(version);
		} else if (revision == null && !older) {
			// since there's no revision greater than the given revision, we
			// return the highest revision that's lower.
			revision = getFirstRevisionBefore(version);
		}
		return revision;
	}

	/**
	 * Returns the first revision that is newer than the given version.
	 */
	private Integer getFirstRevisionAfter(DateVersionSpec version) {
		return queryHistory(version, null, true);
	}

	/**
	 * Returns the last revision that is older than the given version.
	 */
	private Integer getFirstRevisionBefore(DateVersionSpec version) {
		return queryHistory(null, version, false);
	}

	/**
	 * Uses the TFS queryHistory API
	 *
	 * @param from
	 *            oldest version (may be null)
	 * @param to
	 *            newest version (may be null)
	 * @param ascending
	 *            whether to query in ascending order
	 * @return the ID of the first changeset found or <code>null</code>
	 */
	private Integer queryHistory(DateVersionSpec from,
			DateVersionSpec to, boolean ascending) {
		// @formatter:off
		Changeset[] changeSets = versionControlClient.queryHistory(
			basePath, 
			LatestVersionSpec.INSTANCE, 
			0,
			RecursionType.FULL,
			null, // all users
			from,
			to,
			1, // maximum response size
			false, // do not include links and files.
			false, // do not include changes
			false, // do not slot mode.
			ascending);
		// @formatter:on
		if (changeSets != null && changeSets.length > 0) {
			// The query is limited to one result, so index 0 is the oldest match when ascending
			// and the newest when descending.
			return changeSets[0].getChangesetID();
		}
		return null;
	}

	// END START REVISION
	@Override
	public String getLocationDescription() {
		try {
			return versionControlClient.getConnection().getBaseURI()
					.toString()
					+ "/" + basePath;
		} catch (Exception e) {
			logger.error(e);
			return "TFS Repository. Base Path: " + basePath;
		}
	}

	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision,
			CommitTreeRevision parentRevision) throws RepositoryException {
		try {
			Changeset changeset = getChangeSet(revision);
			return createChangeSet(revision, changeset, parentRevision);
		} catch (Exception e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * The revision string must be a numeric changeset ID, or Integer.valueOf throws.
	 */
	private Changeset getChangeSet(CommitTreeRevision revision) {
		return versionControlClient.getChangeset(
				Integer.valueOf(revision.getRevision()), false, false, null,
				null);
	}

	/** Creates a change set. Returns <code>null</code> if the change set is empty. */
	private RepositoryChangeSet createChangeSet(CommitTreeRevision revision,
			Changeset changeSet, CommitTreeRevision parentRevision)
			throws RepositoryException, StorageException {
		RepositoryChangeSet result = createRepositoryChangeSet(revision,
				changeSet);
		Change[] changes = versionControlClient.getChangesForChangeset(
				changeSet.getChangesetID(), false, Integer.MAX_VALUE, null,
				null, true);

		ItemSpec[] itemSpecs = TfsRepositoryUtils.extractItemSpecsFromChanges(
				changes, getBasePath(revision.getBranchName()));
		if (itemSpecs.length == 0) {
			// A change set that touches nothing below this branch's base path yields null rather
			// than an empty change set.
			return null;
		}

		// only entries with the old revision's branch name are included
		String oldBranch = revision.getBranchName();
		// Without a parent, the previous revision number on the same branch is the comparison
		// base. For example, revision 120 is compared with 119. A given parent overrides both
		// branch and revision.
		Integer oldRevision = Integer.valueOf(revision.getRevision()) - 1;
		if (parentRevision != null) {
			oldBranch = parentRevision.getBranchName();
			oldRevision = Integer.valueOf(parentRevision.getRevision());
		}

		// We don't need to analyze copies of project parts under different
		// names
		if (!revision.getBranchName().equals(oldBranch)) {
			// When the parent lies on another branch, the change set is returned with its metadata
			// but without any file changes.
			return result;
		}

		Set<String> oldItems = convertItemsToPaths(versionControlClient
				.getItems(itemSpecs, new ChangesetVersionSpec(oldRevision),
						DeletedState.NON_DELETED, ItemType.FILE), oldBranch);
		Set<String> newItems = convertItemsToPaths(versionControlClient
				.getItems(itemSpecs,
						new ChangesetVersionSpec(
								Integer.valueOf(revision.getRevision())),
						DeletedState.NON_DELETED, ItemType.FILE),
				revision.getBranchName());
		insertChangesIntoChangeSet(changes, result, oldItems, newItems,
				revision.getBranchName());
		return result;
	}

	private RepositoryChangeSet createRepositoryChangeSet(
			CommitTreeRevision revision, Changeset changeSet) {
		String message = getChangeSetMessage(changeSet);
		CommitDescriptor commit = new CommitDescriptor(revision.getBranchName(), changeSet.getDate().getTimeInMillis());
		return new RepositoryChangeSet(revision.getRevision(), commit,
				changeSet.getOwner(), message, codePatternSupport,
				obtainTimestampForRevision(startRevision));
	}

	private String getChangeSetMessage(Changeset changeSet) {
		String message = changeSet.getComment();

		try {
			IChangesetsRestClient.AssociatedWorkItems queryResult = RestClientUtils.execute(
					changesetsRestClient.getAssociatedWorkItems(changeSet.getChangesetID()));
			List<IChangesetsRestClient.AssociatedWorkItem> associatedWorkItems = queryResult.getAssociatedWorkItems();
			// Without associated work items, the changeset comment is returned unchanged.
			if (CollectionUtils.isNullOrEmpty(associatedWorkItems)) {
				return message;
			}

			List<String> prefixedWorkItems = CollectionUtils.map(associatedWorkItems,
					workItem -> WORK_ITEM_REFERENCE_PREFIX + workItem);
			// Work items are appended as a comma-separated, prefixed list in parentheses after the
			// comment.
			return message + " (" + StringUtils.concat(prefixedWorkItems, ", ") + ")";
		} catch (IOException e) {
			logger.error("Failed to fetch associated work items for change set " + changeSet.getChangesetID(), e);
			return message;
		}
	}

	/**
	 * Inserts the changes that are contained in the given change set into the
	 * given {@link RepositoryChangeSet}.
	 */
	private void insertChangesIntoChangeSet(Change[] changes,
			RepositoryChangeSet result, Set<String> oldItems,
			Set<String> newItems, String branchName)
			throws RepositoryException, StorageException {
		// Paths are compared ignoring case, consistent with the prefix matching against the base
		// path.
		CaseInsensitiveStringSet caseInsensitiveOldItems = new CaseInsensitiveStringSet(
				oldItems);
		CaseInsensitiveStringSet caseInsensitiveNewItems = new CaseInsensitiveStringSet(
				newItems);
		// The branch list is queried once per change set, not once per change.
		Set<String> branches = listBranches();

		for (Change change : changes) {
			String serverItemPath = change.getItem().getServerItem();
			if (change.getItem().getItemType() == ItemType.FILE
					&& startsWithBasePath(serverItemPath, branchName)) {
				String path = stripBasePath(serverItemPath, branchName);
				ERepositoryChangeType changeType = TfsRepositoryUtils
						.determineChangeType(path, caseInsensitiveOldItems,
								caseInsensitiveNewItems);

				// check for changes to exclude paths (e.g. tag folders) marked
				// as "edited"
				if (changeType != null) {
					Pair<String, CommitDescriptor> originInfo = obtainOriginInfo(
							change, changeType, branches);
					String casedPath = uniformPathCasingIndex
							.getCasedPath(path, changeType);
					result.addChange(casedPath, changeType,
							originInfo.getFirst(), originInfo.getSecond());

					// The path is registered only after getCasedPath, so the first ADD fixes the
					// casing that all later occurrences of the same path reuse.
					if (changeType == ERepositoryChangeType.ADD) {
						uniformPathCasingIndex.addPath(casedPath);
					}
				}
			}
		}
		// Deletes are derived afterwards by comparing the old and new file sets, not from the
		// change list. This catches removals the changes did not classify, and it must run after
		// the loop so that already recorded changes are known.
		checkForDeletes(result, oldItems, caseInsensitiveNewItems);
	}

	private void checkForDeletes(RepositoryChangeSet result,
			Set<String> oldItems,
			CaseInsensitiveStringSet caseInsensitiveNewItems)
			throws RepositoryException, StorageException {
		for (String oldItem : oldItems) {
			if (!caseInsensitiveNewItems.contains(oldItem)) {
				// For files that were added matching at least one include
				// pattern, but were ignored due to later files already having
				// been added with the same casing, this can lead to deletes
				// appearing, even though they should not. We need to filter
				// these out, which this code here does.
				String casedPath = uniformPathCasingIndex.getCasedPath(oldItem,
						null);
				// A DELETE is only added when no change is recorded yet for the cased path. Two
				// old paths that differ only in casing map to the same cased path and produce a
				// single entry.
				if (result.getChangeInfo(casedPath) == null) {
					result.addChange(casedPath, ERepositoryChangeType.DELETE);
				}
			}
		}

	}

	private boolean startsWithBasePath(String path, String branchName) {
		return StringUtils.startsWithIgnoreCase(path, getBasePath(branchName));
	}

	/** Strips the {@link #basePath} from the given path. */
	private String stripBasePath(String path, String branchName) {
		return StringUtils.stripPrefixIgnoreCase(path,
				getBasePath(branchName));
	}

	/**
	 * Try to obtain information about the sources of changed or added content.
	 */
	private Pair<String, CommitDescriptor> obtainOriginInfo(
			Change change, ERepositoryChangeType changeType, Set<String> branches)
			throws RepositoryException, StorageException {
		MergeSource[] mergeSources = change.getMergeSources();
		// Origins are only tracked for added files that carry merge sources. All other changes get
		// a pair of nulls.
		if (changeType != ERepositoryChangeType.ADD || mergeSources == null) {
			return EMPTY_ORIGIN_INFO;
		}

		// If present, a file is added but might be copied from a different
		// location.

		for (MergeSource mergeSource : mergeSources) {
			Pair<String, CommitDescriptor> origin = getOriginInfoFromMergeSource(
					mergeSource, branches);
			if (origin != null) {
				return origin;
			}
		}
		return EMPTY_ORIGIN_INFO;
	}

	/**
	 * Examines the merge source if it is relevant for our origin info
	 */
	private Pair<String, CommitDescriptor> getOriginInfoFromMergeSource(
			MergeSource mergeSource, Set<String> branches)
			throws RepositoryException, StorageException {
		String mergeSourceBranchName = getBranchForMergeSource(branches,
				mergeSource);
		if (mergeSourceBranchName == null) {
			return null;
		}

		if (!startsWithBasePath(mergeSource.getServerItem(),
				mergeSourceBranchName)) {
			return null;
		}

		String originPath = stripBasePath(mergeSource.getServerItem(),
				mergeSourceBranchName);
		if (!isIncluded(originPath)) {
			return null;
		}

		// This server round trip runs after the cheaper path and pattern checks have passed.
		if (!isFile(mergeSource.getServerItem(),
				mergeSource.getVersionFrom())) {
			return null;
		}

		// The origin path is mapped to the casing already stored for it, so it matches the
		// recorded file paths.
		originPath = uniformPathCasingIndex.getCasedPath(originPath, null);

		return new Pair<>(originPath,
				new CommitDescriptor(mergeSourceBranchName,
						obtainTimestampForRevision(mergeSource.getVersionFrom())));
	}

	/** @return whether the given item at specified revision is file */
	private boolean isFile(String itemPath, Integer revision) {
		try {
			Item item = versionControlClient.getItem(itemPath,
					new ChangesetVersionSpec(revision), DeletedState.NON_DELETED);
			// A missing item or a failed lookup counts as not a file, which only drops the origin
			// info.
			return item != null && item.getItemType() == ItemType.FILE;
		} catch (Exception e1) {
			logger.warn("Error checking type of item with path " + itemPath
					+ ": " + e1, e1);
			return false;
		}
	}

	/**
	 * Checks if the merge source contains relevant data to handle the current
	 * item being scanned as well as if the item is in a valid part of the
	 * repository.
	 */
	private boolean isIncludedMergeSource(MergeSource mergeSource,
			Set<String> branches) {
		String mergeSourceBranchName = getBranchForMergeSource(branches,
				mergeSource);
		if (mergeSourceBranchName == null) {
			return false;
		}

		// Unlike getOriginInfoFromMergeSource, this also requires the source branch to be included
		// or to be the default branch.
		if (!isBranchNameIncludedOrDefaultBranch(mergeSourceBranchName)) {
			return false;
		}

		if (!startsWithBasePath(mergeSource.getServerItem(),
				mergeSourceBranchName)) {
			return false;
		}

		// this path starts with the base path. Now we check the path pattern.

		String originPath = stripBasePath(mergeSource.getServerItem(),
				mergeSourceBranchName);
		return isIncluded(originPath);
	}

	@Override
	public Set<String> crawl(CommitTreeRevision revision)
			throws RepositoryException {
		String branchName = revision.getBranchName();
		// TODO Can we avoid the int checks below by querying TFS differently?
		try {
			@SuppressWarnings("resource")
			Item[] items = versionControlClient.getItems(
					getBasePath(branchName),
					new ChangesetVersionSpec(
							Integer.valueOf(revision.getRevision())),
					RecursionType.FULL, DeletedState.NON_DELETED,
					ItemType.FILE, false).getItems();
			Set<String> paths = new HashSet<>();
			for (String path : convertItemsToPaths(items, branchName)) {
				// Every crawled path is treated as an add, so its casing becomes the reference for
				// later revisions.
				String casedPath = uniformPathCasingIndex.getCasedPath(path,
						ERepositoryChangeType.ADD);
				paths.add(casedPath);
				uniformPathCasingIndex.addPath(casedPath);
			}
			return paths;
		} catch (Exception e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Converts {@link ItemSet}s to paths with the base path and includes/excludes
	 * filtered out.
	 */
	private Set<String> convertItemsToPaths(ItemSet[] itemSets, String branchName) {
		Set<String> result = new HashSet<>();
		for (ItemSet itemSet : itemSets) {
			result.addAll(convertItemsToPaths(itemSet.getItems(), branchName));
		}
		return result;
	}

	/**
	 * Converts {@link Item}s to paths with the base path and includes/excludes
	 * filtered out.
	 */
	private Set<String> convertItemsToPaths(Item[] items, String branchName) {
		// This keeps the server's item order. The ItemSet overload collects into a HashSet, so
		// that order is lost there.
		Set<String> result = new LinkedHashSet<>();
		for (Item item : items) {
			if (startsWithBasePath(item.getServerItem(), branchName)) {
				String path = stripBasePath(item.getServerItem(), branchName);
				if (isIncluded(path)) {
					result.add(path);
				}
			}
		}
		return result;
	}

	@Override
	public List<byte[]> getContent(List<String> paths,
			CommitTreeRevision revision) throws RepositoryException {
		List<String> fullItemPaths = CollectionUtils.map(paths,
				(path) -> getFullItemPath(path, revision.getBranchName()));
		return TfsRepositoryUtils.getItemContents(versionControlClient,
				revision.getRevision(), fullItemPaths);
	}

	/** Returns the full path by prefixing the base path. */
	private String getFullItemPath(String path, String branchName) {
		return getBasePath(branchName) + path;
	}

	/**
	 * Returns the correct base path depending on whether branching is used or
	 * not.
	 */
	private String getBasePath(String branchName) {
		String result = getBasePathWithoutSuffix(branchName);
		// Example: base "$/Proj/", branch "Dev" and suffix "trunk" give "$/Proj/Dev/trunk/".
		// Without branching this gives "$/Proj/trunk/".
		if (!StringUtils.isEmpty(branchPathSuffix)) {
			result = result + branchPathSuffix + "/";
		}
		return result;

	}

	/**
	 * Returns the correct base path depending on whether branching is used or
	 * not (but without suffix).
	 */
	private String getBasePathWithoutSuffix(String branchName) {
		if (branchingEnabled) {
			return basePath + branchName + "/";
		}
		return basePath;
	}

	/**
	 * Obtains the time stamp in milliseconds for the given revision. A value of
	 * <code>-1</code> can be returned to indicate that there is no relevant
	 * revision
	 */
	private long obtainTimestampForRevision(Integer revision) {
		// A null revision maps to -1, meaning no relevant revision.
		if (revision == null) {
			return -1;
		}
		// Revision timestamps are cached for the lifetime of this connection and never evicted.
		if (revisionToTimestampCache.containsKey(revision)) {
			return revisionToTimestampCache.get(revision);
		}
		long timestamp = versionControlClient.getChangeset(revision, false,
				false, null, null).getDate().getTimeInMillis();
		revisionToTimestampCache.put(revision, timestamp);
		return timestamp;
	}

	@Override
	public void close() {
		TfsConnection.closeSafely(tfsConnection);
	}

	/**
	 * Lists branches when branching is enabled, otherwise just the default
	 * branch.
	 */
	/* package */ Set<String> listBranches() {
		if (!branchingEnabled) {
			// Without branching, the default branch name stands for the single base path.
			return Collections.singleton(defaultBranchName);
		}
		return getBranches();
	}

	private String getBranchForMergeSource(Set<String> allBranches,
			MergeSource mergeSource) {
		for (String branch : allBranches) {
			// The first branch in set iteration order whose base path prefixes the item wins.
			// Unlike startsWithBasePath, this comparison is case-sensitive.
			if (mergeSource.getServerItem().startsWith(getBasePath(branch))) {
				return branch;
			}
		}
		return null;
	}

	/**
	 * Scans for branches on TFS. Applies filters.
	 */
	private UnmodifiableSet<String> getBranches() {
		if (!branchingEnabled) {
			return CollectionUtils.asUnmodifiable(Collections.emptySet());
		}

		List<String> paths = new ArrayList<>();
		// Without lookup paths, branches are searched directly below the base path. Otherwise each
		// lookup path is taken relative to the base path.
		if (branchLookupPaths.isEmpty()) {
			paths.add(basePath);
		} else {
			for (String branchLookupPath : branchLookupPaths) {
				paths.add(basePath + branchLookupPath);
			}
		}

		Set<String> result = new HashSet<>();
		for (String branchPath : paths) {
			addBranchesForServerPath(result, branchPath);
		}
		return CollectionUtils.asUnmodifiable(result);
	}

	private void addBranchesForServerPath(Set<String> branches,
			String branchLookupPath) {

		@SuppressWarnings("resource")
		ItemSet items = versionControlClient.getItems(
				new ItemSpec(branchLookupPath, RecursionType.ONE_LEVEL),
				LatestVersionSpec.INSTANCE, DeletedState.NON_DELETED,
				ItemType.FOLDER, GetItemsOptions.INCLUDE_BRANCH_INFO);

		for (Item item : items.getItems()) {
			String serverItem = item.getServerItem();
			// Branch names are paths relative to basePath. For example, "$/Proj/branches/Dev"
			// becomes "branches/Dev".
			String branchName = StringUtils.stripPrefix(serverItem, basePath);
			if (item.isBranch() && isBranchNameIncluded(branchName)) {
				branches.add(branchName);
			}
		}
	}

	@Override
	protected boolean expandCommitTreeNodes(ICommitTree commitTree)
			throws RepositoryException {
		Set<String> branches;
		PairList<Integer, String> branchRevisions;
		// This repeats until the window yields at least one revision. Each pass advances the
		// stored last scan revision through getRevisions. The loop ends early with true once the
		// latest changeset was seen or every branch starts beyond the window.
		do {
			if (hasSeenLatestRevision()) {
				return true;
			}
			// TODO I must check if listing the branches makes sense at this
			// point.
			branches = listBranches();
			// failing here if we don't have any branches should prevent
			// from continuing a scan of one branch with a different include
			// pattern or storing wrong data later.
			if (branches.isEmpty()) {
				throw new RepositoryException(
						"Could not find any matching branches. Did you provide the correct include patterns?");
			}

			Map<String, Integer> fromRevisions = determineFromRevisions(
					commitTree, branches);
			Integer toRevision = determineToRevision(fromRevisions);
			// When every branch already starts beyond the window end, for example after reaching
			// the configured end revision, there is nothing left to scan.
			if (allBranchesAtRevision(fromRevisions, toRevision)) {
				return true;
			}
			branchRevisions = getRevisions(branches, fromRevisions, toRevision);
		} while (branchRevisions.isEmpty());

		// Nodes are added in revision order, because determineParentRevisions looks up branch
		// predecessors already in the tree.
		for (int i = 0; i < branchRevisions.size(); ++i) {
			processRevision(commitTree, branches, branchRevisions.getSecond(i),
					branchRevisions.getFirst(i));
		}
		// False signals that further revisions may remain for later calls.
		return false;
	}

	/** @return True when the latest revision was seen */
	private boolean hasSeenLatestRevision() throws RepositoryException {
		try {
			OptionalInt lastScanRevision = repositoryInfoIndex
					.getLastScanRevision();
			// Scanning is complete once the last scanned revision reaches the server's latest
			// changeset ID.
			return lastScanRevision.isPresent()
					&& lastScanRevision.getAsInt() >= versionControlClient
							.getLatestChangesetID();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	private static boolean allBranchesAtRevision(
			Map<String, Integer> revisions, Integer revision) {
		return !revisions.isEmpty()
				&& MathUtils.min(revisions.values()) > revision.intValue();
	}

	/**
	 * Determines last scanned revision for each branch
	 *
	 * @param commitTree
	 *            commit tree containing previously scanned revisions
	 * @param branches
	 *            the branches to scan
	 * @return a map from branch names to starting revisions
	 */
	private Map<String, Integer> determineFromRevisions(
			@SuppressWarnings("hiding") ICommitTree commitTree,
			Set<String> branches) throws RepositoryException {
		try {
			Map<String, Integer> fromRevisions = new HashMap<>();
			Map<String, String> latestContainedRevisionByBranch = commitTree
					.getLatestContainedRevisionByBranch();
			OptionalInt lastScanRevision = repositoryInfoIndex
					.getLastScanRevision();
			Set<String> knownBranches = repositoryInfoIndex.getKnownBranches();
			for (String branch : branches) {
				// A branch seen in an earlier scan continues after the last scanned revision. A
				// branch new since then falls back to the tree's latest revision, then to the
				// start revision, then to 0.
				if (knownBranches.contains(branch)
						&& lastScanRevision.isPresent()) {
					// we don't know commits after the last we crawled
					fromRevisions.put(branch, lastScanRevision.getAsInt() + 1);
				} else if (latestContainedRevisionByBranch.containsKey(branch)) {
					fromRevisions.put(branch, Integer.valueOf(
							latestContainedRevisionByBranch.get(branch)) + 1);
				} else if (startRevision != null) {
					// if no crawl has happened so far, start revision is
					// good
					fromRevisions.put(branch, startRevision);
				} else {
					// this is likely a newly discovered branch. We will have
					// a lot to load here!
					fromRevisions.put(branch, 0);
				}
			}
			// The known branches are replaced by the current set, so a branch missing now counts
			// as new if it shows up again.
			repositoryInfoIndex.setKnownBranches(branches);
			return fromRevisions;
		} catch (StorageException ex) {
			throw new RepositoryException(ex);
		}
	}

	/**
	 * Returns the end revision for the current iteration.
	 */
	private Integer determineToRevision(Map<String, Integer> fromRevisions) {
		Integer toRevision = null;
		if (!fromRevisions.isEmpty()) {
			// Example: with from revisions {A=501, B=1200} and a latest changeset of 1800, the
			// window end is 2200, capped to 1800.
			toRevision = (int) MathUtils.max(fromRevisions.values())
					+ REVISION_CHUNK_SIZE;
		} else {
			toRevision = REVISION_CHUNK_SIZE;
		}

		toRevision = Math.min(toRevision,
				versionControlClient.getLatestChangesetID());

		// An end revision of 0 or below, or none at all, leaves the bound at the latest changeset.
		if (endRevision != null && endRevision > 0) {
			// user has specified an end revision bound
			toRevision = Math.min(toRevision, endRevision);
		}

		return toRevision;
	}

	/**
	 * Returns the first parent branch of a revision
	 */
	private String getParentBranch(Integer revision, String branch) {
		// Branch objects are queried on the path without suffix, at the given revision.
		BranchObject[] revBranches = versionControlClient.queryBranchObjects(
				new ItemIdentifier(getBasePathWithoutSuffix(branch),
						new ChangesetVersionSpec(revision), 0),
				RecursionType.ONE_LEVEL);

		// get parent of this branch
		if (revBranches.length > 0
				&& revBranches[0].getProperties().getParentBranch() != null) {
			return StringUtils.stripPrefix(revBranches[0].getProperties()
					.getParentBranch().getItem(), basePath);

		}
		return null;
	}

	/**
	 * Add a node to the commit tree representing this branch/revision
	 */
	private void processRevision(ICommitTree commitTree, Set<String> branches,
			String branch, Integer revision) {
		CommitTreeRevision commitTreeRevision = new CommitTreeRevision(
				String.valueOf(revision), branch);
		commitTree.addNode(commitTreeRevision,
				obtainTimestampForRevision(revision),
				determineParentRevisions(commitTree, branches, branch,
						revision));
	}


	private List<CommitTreeRevision> determineParentRevisions(
			ICommitTree commitTree, Set<String> branches, String branch,
			Integer revision) {

		List<CommitTreeRevision> parentRevisions = new ArrayList<>();

		// predecessor on the same branch has the same branch as parent
		String predecessor = commitTree.getLatestContainedRevisionByBranch()
				.get(branch);
		// With a predecessor on the same branch, that predecessor and the merge sources become
		// parents. For the first revision of a branch, the parent branch's latest revision is the
		// only parent.
		if (predecessor != null) {
			parentRevisions.add(new CommitTreeRevision(predecessor, branch));

			// Without branching the history is linear and merge sources are ignored.
			if (!branchingEnabled) {
				return parentRevisions;
			}

			Map<String, Integer> mergeRevisions = getMergeRevisions(branches,
					revision);
			for (String mergeBranch : mergeRevisions.keySet()) {
				// Merged changes from the same branch have already been added
				// as predecessor
				if (mergeBranch.equals(branch)) {
					continue;
				}

				// get last merge from the given branch
				CommitTreeRevision parent = new CommitTreeRevision(
						String.valueOf(mergeRevisions.get(mergeBranch)),
						mergeBranch);

				// TODO Understand why this could be true/false
				if (commitTree.nodeExists(parent)) {
					parentRevisions.add(parent);
				} else {
					logger.error("Parent not in commit tree: " + parent);
				}
			}
		} else {
			// branch itself has a parent
			String parentBranch = getParentBranch(revision, branch);
			if (parentBranch != null) {
				String parentRevision = commitTree
						.getLatestContainedRevisionByBranch().get(parentBranch);
				if (parentRevision != null) {
					parentRevisions.add(new CommitTreeRevision(parentRevision,
							parentBranch));
				}
			}
		}
		return parentRevisions;
	}

	/**
	 * @return a map from branch names to merge revisions for the given
	 *         combination of revision and branch that are included in the
	 *         branch configuration criteria.
	 */
	private Map<String, Integer> getMergeRevisions(Set<String> branches,
			Integer revision) {
		Map<Integer, String> mergeRevisionToBranch = new HashMap<>();
		Change[] changes = versionControlClient.getChangesForChangeset(revision,
				false, Integer.MAX_VALUE, null, null, true);
		for (Change change : changes) {
			MergeSource[] mergeSources = change.getMergeSources();
			if (mergeSources != null) {
				collectMergeRevisions(branches, mergeRevisionToBranch,
						mergeSources);
			}
		}

		// TODO Maybe we need additional parents for reverse integrates -
		// but we should check how the effect is represented to the storage
		// before changing anything.
		// TODO Also check for rollbacks: see
		// changesForChangeset.getTeamFoundationID() - is there any
		// information in there that could be helpful?

		Map<String, Integer> branchToRevision = new HashMap<>();
		for (Integer mergeRevision : mergeRevisionToBranch.keySet()) {
			String mergeBranch = mergeRevisionToBranch.get(mergeRevision);

			// we only need the newest revision
			if (!branchToRevision.containsKey(mergeBranch) || mergeRevision > branchToRevision
					.get(mergeBranch)) {
				branchToRevision.put(mergeBranch, mergeRevision);
			}
		}
		return branchToRevision;
	}

	private void collectMergeRevisions(Set<String> branches,
			Map<Integer, String> mergeRevs, MergeSource[] mergeSources) {
		for (MergeSource mergeSource : mergeSources) {
			int mergeRevision = mergeSource.getVersionFrom();
			// The first branch recorded for a revision is kept. Merges at or before the configured
			// start revision are ignored, since those nodes are not in the tree.
			if (!mergeRevs.containsKey(mergeRevision) && isIncludedMergeSource(
					mergeSource, branches)
					&& (startRevision == null || (mergeRevision > startRevision))) {
				mergeRevs.put(mergeRevision,
						getBranchForMergeSource(branches, mergeSource));
			}
		}
	}

	/**
	 * Returns all changesets between the {@code fromRevisions} and the
	 * {@code toRevision} values for all branches.
	 *
	 * @return List of revisions paired with their branch names, sorted by
	 *         revision
	 */
	private PairList<Integer, String> getRevisions(Set<String> branches,
			Map<String, Integer> fromRevisions, Integer toRevision)
			throws RepositoryException {
		try {
			int latestChangesetID = versionControlClient.getLatestChangesetID();

			PairList<Integer, String> branchRevisions = new PairList<>();
			for (String branch : branches) {
				String path = getBasePath(branch);
				// The from revision is capped at the latest changeset so the query range never
				// starts beyond the server's head.
				Integer fromRevision = Math
						.min(fromRevisions.get(branch), latestChangesetID);
				List<Integer> revisions = TfsRepositoryUtils.getRevisionsBetween(
						versionControlClient, path, fromRevision, toRevision,
						Integer.MAX_VALUE);

				if (branch.equals(defaultBranchName)) {
					// The start revision may be missing from the branch query,
					// so it is checked separately against $/
					ensureStartRevisionContained(fromRevision, revisions);
				}

				for (Integer revision : revisions) {
					branchRevisions.add(revision, branch);
				}
			}

			// The last scan revision is stored as toRevision even when no revisions were found.
			// This is what moves the window forward on the next pass of the loop in
			// expandCommitTree, so that loop ends once hasSeenLatestRevision holds.
			repositoryInfoIndex.setLastScanRevision(toRevision);
			// Sorting across all branches by revision makes parents get added to the commit tree
			// before their children.
			CollectionUtils.sortByFirst(branchRevisions);
			return branchRevisions;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Adds fromRevision to revisions if the former is the user's configured
	 * {@link #startRevision} and is not yet contained in {@code revisions}.
	 */
	private void ensureStartRevisionContained(Integer fromRevision,
			List<Integer> revisions) throws RepositoryException {
		// The start revision is added only when it is the configured one, positive, not already
		// first in the list, and actually exists as a changeset under the repository root "$/".
		if (fromRevision != null && fromRevision > 0
				&& fromRevision.equals(startRevision)
				&& (revisions.isEmpty() || !revisions.get(0)
						.equals(fromRevision))
				&& !TfsRepositoryUtils
						.getRevisionsBetween(versionControlClient, "$/",
								fromRevision, fromRevision, 1)
						.isEmpty()) {
			// This appends at the end. The combined list is sorted by revision in getRevisions
			// afterwards.
			revisions.add(fromRevision);
		}
	}

	/**
	 * This method returns the author/committer and the commit message for the
	 * given commit.
	 */
	@Override
	public Pair<String, String> getAuthorAndCommitMessage(
			CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) {
		// Parent revisions play no part in author or message.
		Changeset changeSet = getChangeSet(revision);
		String message = getChangeSetMessage(changeSet);
		return new Pair<>(changeSet.getOwner(), message);
	}
}
