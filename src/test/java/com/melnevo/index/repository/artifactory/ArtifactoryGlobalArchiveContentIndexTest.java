package com.melnevo.index.repository.artifactory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Tests the global index of downloaded archive contents. */
class ArtifactoryGlobalArchiveContentIndexTest {

	/**
	 * Contents are stored per revision under their hash and read back; contents of revisions accessed before a time
	 * are removed with their hashes and access time (leaving the content, access time and hashes of the
	 * other), and the others stay.
	 */
	@Test
	void storesAndExpiresContentPerRevision() throws StorageException, InterruptedException {
		InMemoryStore store = new InMemoryStore();
		ArtifactoryGlobalArchiveContentIndex index = new ArtifactoryGlobalArchiveContentIndex(store);
		CommitTreeRevision old = new CommitTreeRevision("r1", "main");
		CommitTreeRevision recent = new CommitTreeRevision("r2", "main");
		byte[] content = "zip".getBytes(StandardCharsets.UTF_8);
		byte[] hash = index.setContent(old, content);
		assertArrayEquals(hash, index.setContent(old, content));
		index.setContent(old, "jar".getBytes(StandardCharsets.UTF_8));

		assertTrue(index.hasContent(old, hash));
		assertFalse(index.hasContent(recent, hash));
		assertArrayEquals(content, index.getContent(old, List.of(hash)).get(0));

		Thread.sleep(5);
		long cutoff = System.currentTimeMillis();
		Thread.sleep(5);
		index.setContent(recent, content);

		assertEquals(Set.of(old), index.removeAllEntriesLastAccessedBefore(cutoff));
		assertEquals(3, store.size());
		assertFalse(index.hasContent(old, hash));
		assertNull(index.getContent(old, List.of(hash)).get(0));
		assertTrue(index.hasContent(recent, hash));
	}
}
