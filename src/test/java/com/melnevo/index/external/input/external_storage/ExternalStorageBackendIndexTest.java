/*
 * Checks the index of external storage backends, which is keyed by backend name. Storing "s3"
 * twice keeps only the second entry, whose prefix "/cov/" comes back as "cov". Deleting it leaves
 * "other" as the only key.
 */
package com.melnevo.index.external.input.external_storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Tests the index of backends for external storage. */
class ExternalStorageBackendIndexTest {

	/** Backends are kept by name with their prefix stripped of slashes; storing a name again replaces it. */
	@Test
	void storesBackendsByName() throws StorageException {
		ExternalStorageBackendIndex index = new ExternalStorageBackendIndex(new InMemoryStore());
		// The protocol is never asserted, so the first enum constant serves.
		EExternalStorageBackendProtocol protocol = EExternalStorageBackendProtocol.values()[0];
		index.setExternalStorageBackend(new ExternalStorageBackend("s3", "cred", protocol, "bucket", "old", false));
		// Reuses the name "s3", so this entry replaces the one above rather than adding a third.
		index.setExternalStorageBackend(new ExternalStorageBackend("s3", "cred2", protocol, "bucket", "/cov/", true));
		index.setExternalStorageBackend(new ExternalStorageBackend("other", "c", protocol, "b", "", false));

		ExternalStorageBackend stored = index.getExternalStorageBackend("s3").get();
		assertEquals("cred2", stored.credentialsName());
		assertEquals("cov", stored.uploadPathPrefix());
		assertEquals(2, index.getAllExternalStorageBackends().size());

		index.deleteExternalStorageBackend(stored);
		assertEquals(Optional.empty(), index.getExternalStorageBackend("s3"));
		// getAllKeys lists backend names, the same keys that getExternalStorageBackend looks up.
		assertEquals(List.of("other"), index.getAllKeys());
	}
}
