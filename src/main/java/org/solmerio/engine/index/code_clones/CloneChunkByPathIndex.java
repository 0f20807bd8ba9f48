package org.solmerio.engine.index.code_clones;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;

/**
 * Index of the clone chunks of each file, by uniform path. A file's code is split into units (its lines of code,
 * normalized to their non-comment tokens); each run of chunk-length consecutive units gives a chunk, identified by
 * the hash of its units. Equal hashes in different places mark cloned code.
 */
@Index(name = CloneChunkByPathIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class CloneChunkByPathIndex extends SerializationBasedValueIndexBase<ArrayList<CloneChunkByPathIndex.Chunk>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "clone-chunks-by-path";

	/** The number of units per chunk if the index holds none yet. */
	public static final int DEFAULT_CHUNK_LENGTH = 5;

	/** Key of the chunk length used by the index; no uniform path starts with '#'. */
	private static final String CHUNK_LENGTH_KEY = "#chunk-length";

	/** Constructor. */
	public CloneChunkByPathIndex(IStore store) {
		super(store);
	}

	/** Returns the number of units per chunk that the index's chunks were made with. */
	public int getChunkLength() throws StorageException {
		byte[] value = store.getWithString(CHUNK_LENGTH_KEY);
		if (value == null) {
			return DEFAULT_CHUNK_LENGTH;
		}
		return Integer.parseInt(ConvenientStore.bytesToString(value));
	}

	/** Returns the chunks of the file, in order (empty if there are none). */
	public List<Chunk> getChunks(String uniformPath) throws StorageException {
		List<Chunk> chunks = getValue(uniformPath);
		if (chunks == null) {
			return Collections.emptyList();
		}
		return chunks;
	}

	/** Chunks the files with the given chunk length and stores their chunks, replacing earlier ones. */
	public void insertFiles(List<TokenElementInfo> elements, int chunkLength) throws StorageException {
		store.putWithString(CHUNK_LENGTH_KEY, ConvenientStore.stringToBytes(String.valueOf(chunkLength)));
		for (TokenElementInfo element : elements) {
			setValue(element.getUniformPath(), createChunks(element.getTokens(), chunkLength));
		}
	}

	/** Splits the tokens into units (lines) and creates a chunk for each run of chunkLength units. */
	private static ArrayList<Chunk> createChunks(List<IToken> tokens, int chunkLength) {
		Map<Integer, StringBuilder> unitsByLine = new TreeMap<>();
		for (IToken token : tokens) {
			if (token.getType().getTokenClass() == ETokenClass.COMMENT || token.getText().isBlank()) {
				continue;
			}
			StringBuilder unit = unitsByLine.computeIfAbsent(token.getLineNumber(), line -> new StringBuilder());
			if (unit.length() > 0) {
				unit.append(' ');
			}
			unit.append(token.getText());
		}
		List<Integer> lines = new ArrayList<>(unitsByLine.keySet());
		List<String> units = new ArrayList<>();
		for (StringBuilder unit : unitsByLine.values()) {
			units.add(unit.toString());
		}

		ArrayList<Chunk> chunks = new ArrayList<>();
		for (int first = 0; first + chunkLength <= units.size(); first++) {
			String content = String.join("\n", units.subList(first, first + chunkLength));
			chunks.add(new Chunk(hash(content), first, lines.get(first), lines.get(first + chunkLength - 1)));
		}
		return chunks;
	}

	/** Returns the hex MD5 hash of the text. */
	private static String hash(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("MD5 is not available", e);
		}
	}

	/** A chunk: a run of consecutive units of a file, identified by the hash of its units. */
	public static class Chunk implements Serializable {

		/** Version of this class for serialization. */
		private static final long serialVersionUID = 1;

		/** The hash of the chunk's units. */
		private final String hash;

		/** The index of the chunk's first unit in the file. */
		private final int firstUnit;

		/** The (0-based) line of the chunk's first unit. */
		private final int firstLine;

		/** The (0-based) line of the chunk's last unit. */
		private final int lastLine;

		/** Constructor. */
		public Chunk(String hash, int firstUnit, int firstLine, int lastLine) {
			this.hash = hash;
			this.firstUnit = firstUnit;
			this.firstLine = firstLine;
			this.lastLine = lastLine;
		}

		/** Returns the hash of the chunk's units. */
		public String getHash() {
			return hash;
		}

		/** Returns the index of the chunk's first unit in the file. */
		public int getFirstUnit() {
			return firstUnit;
		}

		/** Returns the line of the chunk's first unit. */
		public int getFirstLine() {
			return firstLine;
		}

		/** Returns the line of the chunk's last unit. */
		public int getLastLine() {
			return lastLine;
		}
	}
}
