package com.melnevo.index.external.status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index that stores the external analysis status of all {@link CommitDescriptor}
 * s. This index is for storing information about whether and how our backend
 * processed data from external sources (external analysis).
 */
@Index(name = ExternalAnalysisStatusIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
        EStorageOption.COMMIT_ISOLATED})
public class ExternalAnalysisStatusIndex extends IndexBase implements IProjectIndex,
        IRollbackableIndex {

    private static final Logger LOGGER = LogManager.getLogger();

    // Caps the message copied into the short info. The full message stays only in the detailed
    // status.
    private static final int MAX_MESSAGE_LENGTH = 100;

    /** See {@link Index#name()}. */
    public static final String INDEX_NAME = "external-analysis-status";

    /*
     * This class uses multiple subindices which all use different key prefixes.
     * This is mainly so we can use the same store for the detailed and short
     * status because we always want them to be tied with regard to commit
     * isolation.
     */

    /** The prefix for the subindex that holds the short status info. */
    private static final byte[] SHORT_INFO_KEY_PREFIX = {2};

    /** The prefix for the subindex that holds the detailed status info. */
    private static final byte[] DETAILED_STATUS_KEY_PREFIX = {3};

    /** Creates a new {@link ExternalAnalysisStatusIndex} backed by the given key-value store. */
    public ExternalAnalysisStatusIndex(IStore store) {
        super(store);
    }

    /** Returns the {@link ExternalAnalysisPartitionInfo} for all external analysis partitions in this project. */
    public List<ExternalAnalysisPartitionInfo> getPartitionInfos() throws StorageException {
        // Each short info entry counts once, so a partition's count is the number of commits that
        // have a status in that partition.
        CounterSet<String> partitionCounts = new CounterSet<>();
        CounterSet<String> partitionErrorCounts = new CounterSet<>();
        store.scan(SHORT_INFO_KEY_PREFIX, (key, value) -> {
            // Splits at the first separator only (limit 2). The first part is the prefix byte plus
            // the partition name, so partition names must not contain the separator.
            byte[] prefix = ByteArrayUtils.split(key, CommitDescriptor.SEPARATOR, 2).get(0);
            String partition =
                    StringUtils.bytesToString(Arrays.copyOfRange(prefix, SHORT_INFO_KEY_PREFIX.length, prefix.length));
            partitionCounts.inc(partition);

            // An undeserializable value still counts toward the partition total but not toward its
            // errors, and the scan goes on.
            try {
                ExternalAnalysisShortStatusInfo shortInfo = StorageUtils.deserialize(value);
                if (shortInfo.hasErrors()) {
                    partitionErrorCounts.inc(partition);
                }
            } catch (StorageException e) {
                LOGGER.warn("Could not determine counts for external analysis partition", e);
            }
        });

        // Partitions without any failed status get an error count of 0 from the counter set.
        return CollectionUtils.map(partitionCounts.toMap().entrySet(),
                entry -> new ExternalAnalysisPartitionInfo(entry.getKey(), entry.getValue(),
                        partitionErrorCounts.getValue(entry.getKey())));
    }

    /**
     * Returns a mapping of commits to the short status information for a
     * specific partition.
     */
    public PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> getCommitsForPartition(
            String partition) throws StorageException {
        PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> result = new PairList<>();
        // The trailing separator keeps partition "a" from also matching keys of partition "ab".
        byte[] prefix = ByteArrayUtils.concat(SHORT_INFO_KEY_PREFIX, StringUtils.stringToBytes(partition),
                CommitDescriptor.SEPARATOR);

        // The scan callback cannot throw StorageException itself. This wrapper records the
        // exception, and it is rethrown once the scan has finished.
        ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {

            @Override
            protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
                // The part after the first separator is the commit's timestamp-branch key.
                byte[] commitPart = ByteArrayUtils.split(key, CommitDescriptor.SEPARATOR, 2).get(1);
                result.add(CommitDescriptor.fromTimestampBranchKey(commitPart),
                        StorageUtils.deserialize(value));
            }
        };

        store.scan(prefix, callback);
        callback.throwCaughtException();

        return result;
    }

    /**
     * Returns the detailed status info for the given commit. Can be
     * <code>null</code> if there is no status.
     */
    public ExternalAnalysisStatusInfo getStatus(CommitDescriptor commit)
            throws StorageException {
        return StorageUtils.deserialize(store.get(makeDetailedStatusKey(commit)));
    }

    /**
     * Retrieves all external analysis uploads for the provided ids and commit
     * descriptors. This yields a separate list of the uploads for each external
     * analysis partition id.
     *
     * @param externalAnalysisPartitionIds The ids of the external uploads to return.
     * @param commits The commits to include in the result.
     */
    public <T extends CommitDescriptor> ListMap<String, ExternalAnalysisCommitStatus> getExternalAnalysisUploadsPerPartition(
            List<String> externalAnalysisPartitionIds, List<T> commits) throws StorageException {
        // Both lists are filled in the same order, so the batch result is matched to its partition
        // and commit by position. For example, 3 partitions and 10 commits read 30 keys in one
        // batch.
        List<Pair<String, CommitDescriptor>> partitionAndCommits = new ArrayList<>();
        List<byte[]> keys = new ArrayList<>();

        for (String partition : externalAnalysisPartitionIds) {
            for (CommitDescriptor commitDescriptor : commits) {
                partitionAndCommits.add(new Pair<>(partition, commitDescriptor));
                keys.add(makeShortInfoKey(commitDescriptor, partition));
            }
        }

        List<byte[]> values = store.get(keys);
        List<ExternalAnalysisShortStatusInfo> externalAnalysisShortStatusInfos =
                StorageUtils.deserializeValues(values);

        ListMap<String, ExternalAnalysisCommitStatus> externalUploadsPerPartition = new ListMap<>();
        CollectionUtils.forEach(partitionAndCommits, externalAnalysisShortStatusInfos,
                (partitionAndCommit, externalAnalysisShortStatusInfo) -> {
                    // No status for this pair. Partitions without any upload among the given
                    // commits do not appear in the map at all.
                    if (externalAnalysisShortStatusInfo == null) {
                        return;
                    }

                    externalUploadsPerPartition.add(partitionAndCommit.getFirst(),
                            new ExternalAnalysisCommitStatus(partitionAndCommit.getSecond(),
                                    externalAnalysisShortStatusInfo));
                });

        return externalUploadsPerPartition;
    }

    /**
     * Returns the key for the detailed status info for the given commit.
     */
    private static byte[] makeDetailedStatusKey(CommitDescriptor commit) {
        // The branch comes before the timestamp, so all statuses of one branch are contiguous.
        // Rollback relies on this for its per-branch range scans.
        return ByteArrayUtils.concat(DETAILED_STATUS_KEY_PREFIX,
                commit.toBranchTimestampKeyWithSeparator());
    }

    /**
     * Returns the key for the short status info for the given commit and
     * partition.
     */
    private static byte[] makeShortInfoKey(CommitDescriptor commit, String partition) {
        // The partition comes first, so all short infos of one partition share a single scan
        // prefix.
        return ByteArrayUtils.concat(SHORT_INFO_KEY_PREFIX, StringUtils.stringToBytes(partition),
                CommitDescriptor.SEPARATOR, commit.toTimestampBranchKey());
    }

    /**
     * Updates the given status info. If there was a status info for a specific
     * partition before, but not for the one to update, the old short status
     * info is removed too.
     */
    public void updateStatus(ExternalAnalysisStatusInfo status)
            throws StorageException {
        // The old status must be read before writing to find partitions that were dropped. Without
        // this, their short infos would remain and still be counted.
        ExternalAnalysisStatusInfo oldStatus = getStatus(status.getCommit());
        if (oldStatus != null) {
            Set<String> missingPartitions =
                    CollectionUtils.differenceSet(oldStatus.getPartitions(),
                            status.getPartitions());
            if (!missingPartitions.isEmpty()) {
                store.remove(CollectionUtils.map(missingPartitions,
                        partition -> makeShortInfoKey(status.getCommit(), partition)));
            }
        }

        // Writes the detailed status together with one short info per current partition.
        store.put(getEntriesForUpdatedStatus(status));
    }

    /**
     * Removes the status info for the given commit and all associated short
     * info entries.
     */
    public void removeStatus(ExternalAnalysisStatusInfo status)
            throws StorageException {
        store.remove(determineKeysToDeleteForStatus(status));
    }

    /**
     * Returns all keys that have to be deleted for the given status.
     */
    private static List<byte[]> determineKeysToDeleteForStatus(ExternalAnalysisStatusInfo status) {
        List<byte[]> keys = CollectionUtils.map(status.getPartitions(),
                partition -> makeShortInfoKey(status.getCommit(), partition));
        // Only partitions listed in the given status are removed, together with the single
        // detailed entry.
        keys.add(makeDetailedStatusKey(status.getCommit()));

        return keys;
    }

    /**
     * Returns the serialized key-value entries for the given status info.
     */
    private static PairList<byte[], byte[]> getEntriesForUpdatedStatus(ExternalAnalysisStatusInfo statusInfo)
            throws StorageException {
        PairList<byte[], byte[]> keysValues = new PairList<>();

        keysValues.add(makeDetailedStatusKey(statusInfo.getCommit()),
                StorageUtils.serialize(statusInfo));

        // Serialized once and reused, because every partition receives an identical short info.
        byte[] shortInfo = StorageUtils.serialize(deriveShortInfo(statusInfo));

        for (String partition : statusInfo.getPartitions()) {
            keysValues.add(makeShortInfoKey(statusInfo.getCommit(), partition),
                    shortInfo);
        }

        return keysValues;
    }

    /**
     * Derives the short status info from the given more detailed status info.
     */
    private static ExternalAnalysisShortStatusInfo deriveShortInfo(ExternalAnalysisStatusInfo status) {
        boolean hasErrors = false;

        EExternalAnalysisProcessingStatus latestStatus = null;
        // hasErrors becomes true if any step failed. latestStatus is the status of the last step
        // in list order, or null when there are no steps.
        for (ExternalAnalysisProcessingStepInfo step : status.getProcessingSteps()) {
            hasErrors = hasErrors || !step.isSuccessful();
            latestStatus = step.getStatus();
        }

        String message = StringUtils.truncateWithThreeDots(status.getMessage(), MAX_MESSAGE_LENGTH);
        return new ExternalAnalysisShortStatusInfo(hasErrors, message, latestStatus,
                status.isUpload(), status.getUploadTimestamp());
    }

    @Override
    public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
        List<byte[]> statusKeysToRollBack = new ArrayList<>();

        for (Map.Entry<String, Long> entry : timestampByBranch.entrySet()) {
            // The range starts one past the rollback timestamp, so the status at that timestamp
            // survives. For example, rolling back to 1000 affects statuses from 1001 up to
            // Long.MAX_VALUE.
            byte[] beginKey = makeDetailedStatusKey(new CommitDescriptor(entry.getKey(), entry.getValue()+ 1));
            byte[] endKey = makeDetailedStatusKey(new CommitDescriptor(entry.getKey(), Long.MAX_VALUE));
            store.scanKeys(beginKey, endKey, (key, value) -> statusKeysToRollBack.add(key));
        }

        List<byte[]> keysToDelete = new ArrayList<>();
        PairList<byte[], byte[]> entriesToUpdate = new PairList<>();

        // All affected statuses are read before any removal or put takes place.
        for (byte[] rawStatus : store.get(statusKeysToRollBack)) {
            ExternalAnalysisStatusInfo statusInfo = StorageUtils.deserialize(rawStatus);

            // Uploads are kept with their reanalyzable steps removed, and their short infos are
            // rewritten. All other statuses are deleted together with their short infos.
            if (statusInfo.isUpload()) {
                ExternalAnalysisStatusIndexUtils.removeReanalyzableProcessingStepsFromUpload(statusInfo);
                entriesToUpdate.addAll(getEntriesForUpdatedStatus(statusInfo));
            } else {
                keysToDelete.addAll(determineKeysToDeleteForStatus(statusInfo));
            }
        }

        // Deleted and updated keys come from different statuses, so removing first and then
        // putting does not undo either change.
        store.remove(keysToDelete);
        store.put(entriesToUpdate);
    }

}
