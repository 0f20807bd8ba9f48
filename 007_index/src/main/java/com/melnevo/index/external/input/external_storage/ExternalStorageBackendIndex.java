package com.melnevo.index.external.input.external_storage;

import java.util.Optional;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Index for storing backends for external data storage. Used for storing
 * incoming external analysis and coverage data from outside our platform.
 */
@Index(name = ExternalStorageBackendIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
        EStorageOption.BACKUP})
public class ExternalStorageBackendIndex extends SerializationBasedValueIndex<ExternalStorageBackend>
        implements IGlobalIndex {

    public static final String INDEX_NAME = "external-storage-backends";

    /** Creates a new {@link ExternalStorageBackendIndex} instance backed by the given key-value store. */
    public ExternalStorageBackendIndex(IStore store) {
        super(store);
    }

    /** Stores the given {@link ExternalStorageBackend} under its name. */
    public void setExternalStorageBackend(ExternalStorageBackend externalStorageBackend)
            throws StorageException {
        // The name is the only key, so storing a backend under an existing name replaces the
        // earlier entry.
        setValue(externalStorageBackend.externalStorageBackendName(), externalStorageBackend);
    }

    /**
     * Accesses the {@link ExternalStorageBackend} stored under the given name. If
     * no backend for this name was stored yet, an empty optional is returned.
     */
    public Optional<ExternalStorageBackend> getExternalStorageBackend(String name)
            throws StorageException {
        return Optional.ofNullable(getValue(name));
    }

    /** Returns all stored backends for external storage */
    public UnmodifiableList<ExternalStorageBackend> getAllExternalStorageBackends()
            throws StorageException {
        // Returns only the stored values. The name keys are dropped.
        return getAllEntries().getSecondList();
    }

    // Removes the entry under the backend's name only. The other fields of the given instance are
    // not compared with the stored one.
    public void deleteExternalStorageBackend(ExternalStorageBackend externalStorageBackend)
            throws StorageException {
        removeValue(externalStorageBackend.externalStorageBackendName());
    }
}
