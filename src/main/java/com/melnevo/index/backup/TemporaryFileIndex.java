package com.melnevo.index.backup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stores temporary files, e.g. uploaded or exported backups, in the storage, so that every node of the instance can
 * access them. A file is stored in chunks; a separate entry holds the number of chunks and is only written when the
 * file was written completely, so a file exists only once it is complete.
 */
@Index(name = TemporaryFileIndex.INDEX_NAME)
public class TemporaryFileIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "temporary-files";

	/** The size of a single chunk. */
	private static final int CHUNK_SIZE = 1024 * 1024;

	/** Prefix of the key that holds the number of chunks of a file. */
	private static final String COUNT_PREFIX = "count#";

	/** Prefix of the keys that hold the chunks of a file. */
	private static final String CHUNK_PREFIX = "chunk#";

	/** Constructor. */
	public TemporaryFileIndex(IStore store) {
		super(store);
	}

	/** Returns a new unique name for a temporary file. */
	public String getTemporaryFileName() {
		return "tmp-" + UUID.randomUUID();
	}

	/** Returns whether a complete file with the given name exists. */
	public boolean fileExists(String name) throws StorageException {
		return store.get(countKey(name)) != null;
	}

	/**
	 * Returns a stream that writes the file with the given name. The file exists once the stream was closed.
	 * Stream methods throw an {@link IOException} if the storage fails.
	 */
	public OutputStream writeFile(String name) throws IOException {
		deleteFile(name);
		return new ChunkOutputStream(name);
	}

	/** Returns a stream that reads the file with the given name. */
	public InputStream readFile(String name) throws IOException {
		byte[] count = getFromStore(countKey(name));
		if (count == null) {
			throw new IOException("Temporary file " + name + " does not exist.");
		}
		return new ChunkInputStream(name, ByteBuffer.wrap(count).getInt());
	}

	/** Deletes the file with the given name, if it exists. */
	public void deleteFile(String name) throws IOException {
		try {
			store.remove(countKey(name));
			store.removeByPrefix(toBytes(CHUNK_PREFIX + name + "#"));
		} catch (StorageException e) {
			throw new IOException("Could not delete temporary file " + name + ": " + e.getMessage(), e);
		}
	}

	/** Reads the given key and converts a storage error into an {@link IOException}. */
	private byte[] getFromStore(byte[] key) throws IOException {
		try {
			return store.get(key);
		} catch (StorageException e) {
			throw new IOException("Could not read temporary file: " + e.getMessage(), e);
		}
	}

	/** Returns the key that holds the number of chunks of the given file. */
	private static byte[] countKey(String name) {
		return toBytes(COUNT_PREFIX + name);
	}

	/** Returns the key of the chunk with the given index of the given file. */
	private static byte[] chunkKey(String name, int index) {
		// fixed width keeps the chunks in order in the store
		return toBytes(CHUNK_PREFIX + name + "#" + String.format("%010d", index));
	}

	/** Converts the given string to UTF-8 bytes. */
	private static byte[] toBytes(String string) {
		return string.getBytes(StandardCharsets.UTF_8);
	}

	/** Writes a file in chunks to the store. */
	private class ChunkOutputStream extends OutputStream {

		/** The name of the file. */
		private final String name;

		/** The data of the current chunk. */
		private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(CHUNK_SIZE);

		/** The number of chunks already written. */
		private int chunkCount = 0;

		/** Whether the stream was closed. */
		private boolean closed = false;

		/** Constructor. */
		private ChunkOutputStream(String name) {
			this.name = name;
		}

		/** {@inheritDoc} */
		@Override
		public void write(int b) throws IOException {
			buffer.write(b);
			flushFullChunk();
		}

		/** {@inheritDoc} */
		@Override
		public void write(byte[] data, int offset, int length) throws IOException {
			int position = offset;
			int remaining = length;
			while (remaining > 0) {
				int count = Math.min(remaining, CHUNK_SIZE - buffer.size());
				buffer.write(data, position, count);
				position += count;
				remaining -= count;
				flushFullChunk();
			}
		}

		/** Writes the current chunk if it is full. */
		private void flushFullChunk() throws IOException {
			if (buffer.size() >= CHUNK_SIZE) {
				writeChunk();
			}
		}

		/** Writes the current chunk to the store. */
		private void writeChunk() throws IOException {
			try {
				store.put(chunkKey(name, chunkCount), buffer.toByteArray());
			} catch (StorageException e) {
				throw new IOException("Could not write temporary file " + name + ": " + e.getMessage(), e);
			}
			chunkCount += 1;
			buffer.reset();
		}

		/** {@inheritDoc} */
		@Override
		public void close() throws IOException {
			if (closed) {
				return;
			}
			closed = true;
			if (buffer.size() > 0) {
				writeChunk();
			}
			try {
				store.put(countKey(name), ByteBuffer.allocate(Integer.BYTES).putInt(chunkCount).array());
			} catch (StorageException e) {
				throw new IOException("Could not write temporary file " + name + ": " + e.getMessage(), e);
			}
		}
	}

	/** Reads a file chunk by chunk from the store. */
	private class ChunkInputStream extends InputStream {

		/** The name of the file. */
		private final String name;

		/** The number of chunks of the file. */
		private final int chunkCount;

		/** The index of the next chunk to load. */
		private int nextChunk = 0;

		/** The current chunk. */
		private byte[] chunk = new byte[0];

		/** The read position in the current chunk. */
		private int position = 0;

		/** The index of the chunk that was current when {@link #mark(int)} was called, -1 for none. */
		private int markedChunk = -1;

		/** The read position in the marked chunk. */
		private int markedPosition = 0;

		/** Constructor. */
		private ChunkInputStream(String name, int chunkCount) {
			this.name = name;
			this.chunkCount = chunkCount;
		}

		/** Loads chunks until data is available. Returns false at the end of the file. */
		private boolean ensureData() throws IOException {
			while (position >= chunk.length) {
				if (nextChunk >= chunkCount) {
					return false;
				}
				byte[] data = getFromStore(chunkKey(name, nextChunk));
				if (data == null) {
					throw new IOException("Chunk " + nextChunk + " of temporary file " + name + " is missing.");
				}
				chunk = data;
				position = 0;
				nextChunk += 1;
			}
			return true;
		}

		/** {@inheritDoc} */
		@Override
		public int read() throws IOException {
			if (!ensureData()) {
				return -1;
			}
			return chunk[position++] & 0xFF;
		}

		/** {@inheritDoc} */
		@Override
		public int read(byte[] target, int offset, int length) throws IOException {
			if (length == 0) {
				return 0;
			}
			if (!ensureData()) {
				return -1;
			}
			int count = Math.min(length, chunk.length - position);
			System.arraycopy(chunk, position, target, offset, count);
			position += count;
			return count;
		}

		/** {@inheritDoc} */
		@Override
		public boolean markSupported() {
			return true;
		}

		/** {@inheritDoc} */
		@Override
		public synchronized void mark(int readLimit) {
			markedChunk = nextChunk - 1;
			markedPosition = position;
		}

		/** {@inheritDoc} */
		@Override
		public synchronized void reset() throws IOException {
			chunk = new byte[0];
			position = 0;
			if (markedChunk < 0) {
				nextChunk = 0;
				return;
			}
			nextChunk = markedChunk;
			if (ensureData()) {
				position = markedPosition;
			}
		}
	}
}
