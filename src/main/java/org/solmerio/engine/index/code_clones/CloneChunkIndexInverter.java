package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.code_clones.CloneChunkByHashIndex.ChunkOccurrence;
import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex.Chunk;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Keeps the {@link CloneChunkByHashIndex} in line with the {@link CloneChunkByPathIndex} for the files of a key
 * delta: the chunks that the files had before (in the previous by-path index) are removed from the by-hash index,
 * and their current chunks are added. If a content index is set, the changed files are chunked into the current
 * by-path index first.
 */
public class CloneChunkIndexInverter {

	/** The by-hash index to update. */
	public CloneChunkByHashIndex byHashIndex;

	/** The by-path index holding the current chunks. */
	private CloneChunkByPathIndex currentByPathIndex;

	/** The by-path index holding the chunks before the change. */
	private CloneChunkByPathIndex previousByPathIndex;

	/** The content index to chunk changed files from, or <code>null</code> if the chunks are stored already. */
	private TokenElementIndex contentIndex;

	/** The changed files. */
	private KeyDelta delta = KeyDelta.EMPTY;

	/** The logger. */
	private ISolmeRioLogger logger;

	/** Sets the by-path indexes with the current chunks and with the chunks before the change. */
	public void setCloneChunkByPathIndexes(CloneChunkByPathIndex currentByPathIndex,
			CloneChunkByPathIndex previousByPathIndex) {
		this.currentByPathIndex = currentByPathIndex;
		this.previousByPathIndex = previousByPathIndex;
	}

	/**
	 * Sets the content index (may be <code>null</code> if the current chunks are stored already) and the delta of
	 * the changed files.
	 */
	public void setContentIndex(TokenElementIndex contentIndex, KeyDelta delta) {
		this.contentIndex = contentIndex;
		this.delta = delta;
	}

	/** Initializes the inverter for running within the given processor. */
	public void init(ISolmeRioProcessorInfo processorInfo) {
		this.logger = processorInfo.getLogger();
	}

	/** Updates the by-hash index for the changed files. */
	public void process() throws SolmeRioException {
		if (currentByPathIndex == null || previousByPathIndex == null || byHashIndex == null) {
			throw new SolmeRioException("Clone chunk indexes must be set before processing");
		}
		if (contentIndex != null) {
			List<TokenElementInfo> elements = new ArrayList<>();
			for (String uniformPath : delta.getAddedOrChangedKeysAsStrings()) {
				TokenElementInfo element = contentIndex.getValue(uniformPath);
				if (element != null) {
					elements.add(element);
				}
			}
			currentByPathIndex.insertFiles(elements, currentByPathIndex.getChunkLength());
		}

		for (String uniformPath : delta.getAllKeysAsStrings()) {
			for (Chunk chunk : previousByPathIndex.getChunks(uniformPath)) {
				byHashIndex.removeOccurrences(chunk.getHash(), uniformPath);
			}
		}
		int chunkCount = 0;
		for (String uniformPath : delta.getAddedOrChangedKeysAsStrings()) {
			List<Chunk> chunks = currentByPathIndex.getChunks(uniformPath);
			for (int i = 0; i < chunks.size(); i++) {
				byHashIndex.addOccurrence(chunks.get(i).getHash(), new ChunkOccurrence(uniformPath, i));
			}
			chunkCount += chunks.size();
		}
		if (logger != null) {
			logger.debug("Inverted " + chunkCount + " clone chunks of " + delta.size() + " changed files");
		}
	}
}
