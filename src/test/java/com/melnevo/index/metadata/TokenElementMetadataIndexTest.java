package com.melnevo.index.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.metadata.abap.AbapFileMetadata;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.PairList;

/** Tests the index of metadata of files. */
class TokenElementMetadataIndexTest {

	/**
	 * Stored metadata is read back per file in the order asked for, with an empty list for files without any; removed
	 * metadata is gone while that of other files stays.
	 */
	@Test
	void storesAndRemovesMetadataPerFile() throws StorageException {
		TokenElementMetadataIndex index = new TokenElementMetadataIndex(new InMemoryStore());
		PairList<String, AbapFileMetadata> metadata = new PairList<>();
		metadata.add("src/a.abap", new AbapFileMetadata(Map.of("type", "CLAS")));
		metadata.add("src/b.abap", new AbapFileMetadata(Map.of("type", "PROG")));
		index.storeMetadata(metadata);

		List<List<IFileMetadata>> read = index.getMetadataForFiles(List.of("src/b.abap", "src/none.abap", "src/a.abap"));
		assertEquals(Map.of("type", "PROG"), ((AbapFileMetadata) read.get(0).get(0)).getProperties());
		assertEquals(List.of(), read.get(1));
		assertEquals(Map.of("type", "CLAS"), ((AbapFileMetadata) read.get(2).get(0)).getProperties());

		index.removeMetadata(List.of("src/a.abap"));
		assertTrue(index.getMetadataOfTypeForFile("src/a.abap", AbapFileMetadata.class).isEmpty());
		assertEquals(Map.of("type", "PROG"),
				index.getMetadataOfTypeForFile("src/b.abap", AbapFileMetadata.class).get().getProperties());
	}
}
