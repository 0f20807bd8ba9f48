package org.solmerio.engine.index.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.clone.IDeepCloneable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A list of keys that have changed in a commit.
 */
public class KeyDelta implements Serializable, IDeepCloneable {

    /** {@link KeyDelta} without any contained keys. */
    public final static KeyDelta EMPTY = new KeyDelta();

    /** Serial version UID. */
    private static final long serialVersionUID = 1;

    /** List of keys that have been added or changed. */
    private final List<StorageKey> addedOrChanged = new ArrayList<>();

    /** List of keys that have been deleted. */
    private final List<StorageKey> deleted = new ArrayList<>();

    /** Constructor for empty {@link KeyDelta}s. {@link #EMPTY} should be used instead.*/
    private KeyDelta() { }

    /** Constructor. */
    public KeyDelta(Collection<StorageKey> addedOrChanged, Collection<StorageKey> deleted) {
        // Copies the given collections, so later changes to them do not affect this delta.
        // Duplicates are kept. A null collection throws a NullPointerException.
        this.addedOrChanged.addAll(addedOrChanged);
        this.deleted.addAll(deleted);
    }

    /** Returns all added or changed keys. */
    public UnmodifiableList<StorageKey> getAddedOrChangedKeys() {
        // Read-only view of the internal list, not a snapshot; it reflects the in-place sort done
        // by split.
        return CollectionUtils.asUnmodifiable(addedOrChanged);
    }

    /** Constructs a list of string representations for all changed keys. */
    public List<String> getAddedOrChangedKeysAsStrings() {
        return asStrings(addedOrChanged);
    }

    /** Returns all deleted keys. */
    public UnmodifiableList<StorageKey> getDeletedKeys() {
        return CollectionUtils.asUnmodifiable(deleted);
    }

    /**
     * Constructs a list of string representations for all deleted keys.
     */
    public List<String> getDeletedKeysAsStrings() {
        return asStrings(deleted);
    }

    /** Constructs a list of representations for all contained keys. */
    public List<String> getAllKeysAsStrings() {
        // Going through a set collapses a key that is both added and deleted into one string;
        // unlike getChangedAndDeletedKeysAsString, duplicates are dropped.
        return new ArrayList<>(CollectionUtils.unionSet(getAddedOrChangedKeysAsStrings(),
                getDeletedKeysAsStrings()));
    }

    /** Maps the given keys to their string-representation. */
    private static List<String> asStrings(List<StorageKey> keys) {
        return CollectionUtils.map(keys, StorageKey::getAsString);
    }

    @Override
    public IDeepCloneable deepClone() {
        return this;
    }

    /** Returns whether the delta contains any keys. */
    public boolean isEmpty() {
        return addedOrChanged.isEmpty() && deleted.isEmpty();
    }

    /** Returns the number of keys that have been added/changed/deleted in this delta. */
    public int size() {
        return addedOrChanged.size() + deleted.size();
    }

    /**
     * Splits this delta into multiple delta with no more than the given number of elements each. The order is not
     * preserved, however, keys that were marked as added/changed/deleted will remain associated with the same state.
     * For delta's smaller than maxDeltaSize, this will return a singleton containing this object.
     */
    public List<KeyDelta> split(int maxDeltaSize) {
        // A delta that already fits is returned itself, not copied.
        if (size() <= maxDeltaSize) {
            return Collections.singletonList(this);
        }

        // make the order of split reproducible and compute smaller delta's
        Collections.sort(addedOrChanged);
        Collections.sort(deleted);

        List<KeyDelta> result = new ArrayList<>();
        // Added and deleted keys never share a chunk. For example, 5 added and 3 deleted with
        // maxDeltaSize 4 give three chunks: 4 added, 1 added, 3 deleted.
        if (!addedOrChanged.isEmpty()) {
            for (Collection<StorageKey> subList : splitList(addedOrChanged, maxDeltaSize)) {
                result.add(new KeyDelta(subList, Collections.emptyList()));
            }
        }
        if (!deleted.isEmpty()) {
            for (Collection<StorageKey> subList : splitList(deleted, maxDeltaSize)) {
                result.add(new KeyDelta(Collections.emptyList(), subList));
            }
        }
        return result;
    }

    /**
     * Tries to split the list into chunks of no larger length then maxSize.
     *
     * @param list
     *            List to split.
     * @param maxSize
     *            Max size of the parts.
     */
    private static Collection<Collection<StorageKey>> splitList(List<StorageKey> list, int maxSize) {
        Collection<Collection<StorageKey>> result = new ArrayList<>();
        for (int start = 0; start < list.size();) {
            // maxSize must be at least 1; with 0 the start index would never advance. For example,
            // 10 keys with maxSize 4 give ranges [0,4), [4,8), [8,10).
            int end = Math.min(list.size(), start + maxSize);
            // subList views stay backed by the sorted list; the KeyDelta constructor copies them,
            // so the chunks do not depend on this list afterwards.
            result.add(list.subList(start, end));
            start = end;
        }
        return result;
    }

    /** Dumps a short summary describing the delta. */
    public String shortSummaryString() {
        return "added/changed: " + addedOrChanged.size() + ", deleted: " + deleted.size();
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "added/changed: " + addedOrChanged + ", deleted: " + deleted;
    }

    /** Constructs a {@link KeyDelta} from the given lists of keys. */
    public static KeyDelta fromStrings(Collection<String> addedOrChanged, Collection<String> deleted) {
        return new KeyDelta(convertToStorageKeys(addedOrChanged), convertToStorageKeys(deleted));
    }

    /** Builds a collection of {@link StorageKey}s based on a collection of strings. */
    private static Collection<StorageKey> convertToStorageKeys(Collection<String> paths) {
        Collection<StorageKey> storageKeys = new ArrayList<>();
        for (String path : paths) {
            storageKeys.add(new StorageKey(path));
        }
        return storageKeys;
    }

    /**
     * Merges the given state changes. If the same key has been deleted and then added again,
     * the key is only in addedOrChanged of the merged delta (merging behaves like deleting
     * the file system folder before extracting the commit again).
     */
    public static KeyDelta mergeDeltas(KeyDelta... deltas) {
        return mergeDeltas(Arrays.asList(deltas));
    }

    /**
     * Merges the given state changes. If the same key has been deleted and then added again,
     * the key is only in addedOrChanged of the merged delta (merging behaves like deleting
     * the file system folder before extracting the commit again).
     */
    public static KeyDelta mergeDeltas(List<KeyDelta> deltas) {

        // Sets drop duplicate keys across deltas; the order of the merged lists is not defined.
        Set<StorageKey> addedOrChanged = new HashSet<>();
        Set<StorageKey> deleted = new HashSet<>();

        for (KeyDelta delta : deltas) {
            addedOrChanged.addAll(delta.addedOrChanged);
            deleted.addAll(delta.deleted);
        }
        // Runs after all deltas are collected, so an add in any delta beats a delete in any other,
        // regardless of their order in the list.
        deleted.removeAll(addedOrChanged);

        return new KeyDelta(addedOrChanged, deleted);
    }

    /** Returns all changed and deleted keys as string representation. */
    public List<String> getChangedAndDeletedKeysAsString() {
        // Keeps duplicates and order: added or changed keys first, then deleted ones.
        List<String> changedOrDeletedPaths = new ArrayList<>(getAddedOrChangedKeysAsStrings());
        changedOrDeletedPaths.addAll(getDeletedKeysAsStrings());
        return changedOrDeletedPaths;
    }

}
