package org.solmerio.engine.index.code_clones;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The inverse of the {@link CloneChunkByPathIndex}: for each chunk hash, the places (file and chunk position) where
 * a chunk with that hash occurs. Filled by the {@link CloneChunkIndexInverter}.
 */
@Index(name = CloneChunkByHashIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class CloneChunkByHashIndex
		extends SerializationBasedValueIndexBase<ArrayList<CloneChunkByHashIndex.ChunkOccurrence>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "clone-chunks-by-hash";

	/** Constructor. */
	public CloneChunkByHashIndex(IStore store) {
		super(store);
	}

	/** Returns the places where chunks with the given hash occur (empty if there are none). */
	public List<ChunkOccurrence> getOccurrences(String hash) throws StorageException {
		List<ChunkOccurrence> occurrences = getValue(hash);
		if (occurrences == null) {
			return Collections.emptyList();
		}
		return occurrences;
	}

	/** Records that a chunk with the given hash occurs at the given place. */
	public void addOccurrence(String hash, ChunkOccurrence occurrence) throws StorageException {
		ArrayList<ChunkOccurrence> occurrences = new ArrayList<>(getOccurrences(hash));
		if (!occurrences.contains(occurrence)) {
			occurrences.add(occurrence);
			setValue(hash, occurrences);
		}
	}

	/** Removes all occurrences of chunks with the given hash in the given file. */
	public void removeOccurrences(String hash, String uniformPath) throws StorageException {
		ArrayList<ChunkOccurrence> occurrences = new ArrayList<>(getOccurrences(hash));
		if (occurrences.removeIf(occurrence -> occurrence.getUniformPath().equals(uniformPath))) {
			if (occurrences.isEmpty()) {
				removeValue(hash);
			} else {
				setValue(hash, occurrences);
			}
		}
	}

	/** The place of a chunk: its file and its position in the file's chunk list. */
	public static class ChunkOccurrence implements Serializable {

		/** Version of this class for serialization. */
		private static final long serialVersionUID = 1;

		/** The uniform path of the file. */
		private final String uniformPath;

		/** The position of the chunk in the file's chunk list. */
		private final int chunkIndex;

		/** Constructor. */
		public ChunkOccurrence(String uniformPath, int chunkIndex) {
			this.uniformPath = uniformPath;
			this.chunkIndex = chunkIndex;
		}

		/** Returns the uniform path of the file. */
		public String getUniformPath() {
			return uniformPath;
		}

		/** Returns the position of the chunk in the file's chunk list. */
		public int getChunkIndex() {
			return chunkIndex;
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object other) {
			if (!(other instanceof ChunkOccurrence)) {
				return false;
			}
			ChunkOccurrence occurrence = (ChunkOccurrence) other;
			return uniformPath.equals(occurrence.uniformPath) && chunkIndex == occurrence.chunkIndex;
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			return Objects.hash(uniformPath, chunkIndex);
		}
	}
}
