package org.solmerio.engine.index.dependencies.abap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index of {@link org.solmerio.engine.abap.EAbapObjectType object types} and
 * object names to their object path.
 */
@Index(name = AbapThirdPartyPathsIndex.INDEX_NAME, options = {EStorageOption.BRANCHED, EStorageOption.NO_ROLLBACK })
public class AbapThirdPartyPathsIndex extends StringIndex implements
        IProjectIndex {

    /** Index name */
    public static final String INDEX_NAME = "abap-third-party-paths";

    // The separator splits keys into type and name, and getObjectType cuts at its first
    // occurrence. For example, buildKey(CLAS, "foo_test") gives "CLAS!=!FOO_TEST".
    private static final String KEY_SEPARATOR = "!=!";

    /** Ctor. */
    public AbapThirdPartyPathsIndex(IStore store) {
        super(store);
    }

    /** Build index key for an objectType and an objectName. */
    public static String buildKey(EAbapObjectType objectType, String objectName) {
        // Only the object name is uppercased, so lookups by name are case-insensitive while the
        // type part keeps the enum spelling.
        return objectType.name() + KEY_SEPARATOR + objectName.toUpperCase();
    }

    /** Extracts the {@link EAbapObjectType} from an index key. */
    public static EAbapObjectType getObjectType(String key) {
        // The key must contain the separator. Otherwise indexOf returns -1 and substring throws.
        return EAbapObjectType.valueOf(key.substring(0, key.indexOf(KEY_SEPARATOR)));
    }

    /** Extract the object name from an index key. */
    public static String getObjectName(String key) {
        return key.substring(key.indexOf(KEY_SEPARATOR) + KEY_SEPARATOR.length());
    }

    /** Remove all keys for the given set of object types. */
    public void removeEntriesForObjectTypes(Set<EAbapObjectType> keySet) throws StorageException {
        // The separator is part of each prefix, so removing CLAS cannot remove keys of another
        // type whose name merely starts with "CLAS".
        List<String> keysWithSeparator = CollectionUtils.map(keySet, objectType -> objectType.name() + KEY_SEPARATOR);
        removeEntriesStartingWith(keysWithSeparator);
    }

    /** Get all keys for a given {@link EAbapObjectType}. */
    public List<String> getAllKeysForType(EAbapObjectType key) throws StorageException {
        return getKeysStartingWith(key.name() + KEY_SEPARATOR);
    }

    /**
     * Returns the object path for the potential object types for a given object name.
     */
    public PairList<EAbapObjectType, String> getThirdPartyObjectPackagePaths(String objectName, EAbapObjectType[] potentialObjectTypes) throws StorageException {
        List<String> keys = CollectionUtils.map(potentialObjectTypes, objectType -> buildKey(objectType, objectName));
        // The types and the values are paired by position, in the order of the given array.
        return PairList.zip(Arrays.asList(potentialObjectTypes), getValues(keys));
    }

    /**
     * Looks up the object path for a list of keys
     *
     * @param keys a list of object keys as returned by {@link #buildKey(EAbapObjectType, String)}
     */
    public List<String> getObjectPathsForKeys(List<String> keys) throws StorageException {
        List<String> result = new ArrayList<>(keys.size());
        List<String> values = getValues(keys);
        // The result keeps the size and order of the keys. A missing entry stays null at its
        // position.
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) == null) {
                result.add(null);
            } else {
                result.add(formatObjectPathFromEntry(keys.get(i), values.get(i)));
            }
        }
        return result;
    }

    /**
     * Formats the object path that is stored in the index based on the key of that index entry and its unformatted value.
     * In addition to normalizing the object name the path is also normalized to always end with a slash.
     */
    public static String formatObjectPathFromEntry(String key, String value) {
        // For key "CLAS!=!FOO_TEST" and value "trunk/x", the path "trunk/x/" is followed by the
        // formatted object name.
        return StringUtils.ensureEndsWith(value, "/") + AbapUtils.formatAbapIdentifier(getObjectName(key));
    }

}
