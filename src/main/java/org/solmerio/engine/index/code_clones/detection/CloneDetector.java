package org.solmerio.engine.index.code_clones.detection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.code_clones.CloneChunkByHashIndex;
import org.solmerio.engine.index.code_clones.CloneChunkByHashIndex.ChunkOccurrence;
import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;
import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex.Chunk;
import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.report.ICloneClassReporter;

/**
 * Finds clones of the code of given files with the chunk indexes: chunks with equal hashes mark equal code, and
 * runs of matching consecutive chunks are joined into clones. For each run of chunks of a given file, the clone
 * class holds that region and every region elsewhere matching it completely.
 */
public class CloneDetector {

	/** The chunks by file. */
	private final CloneChunkByPathIndex byPathIndex;

	/** The places of the chunks by hash. */
	private final CloneChunkByHashIndex byHashIndex;

	/** Constructor. */
	public CloneDetector(CloneChunkByPathIndex byPathIndex, CloneChunkByHashIndex byHashIndex) {
		this.byPathIndex = byPathIndex;
		this.byHashIndex = byHashIndex;
	}

	/**
	 * Reports the clone classes of the code of the given files with at least the given length in units (lines of
	 * code) to the reporter.
	 *
	 * @param includeInnerFileClones whether clones within the same file count.
	 */
	public void reportClones(List<String> uniformPaths, ICloneClassReporter reporter, int minLength,
			boolean includeInnerFileClones) throws SolmeRioException {
		int chunkLength = byPathIndex.getChunkLength();
		Map<String, List<Chunk>> chunkCache = new HashMap<>();
		for (String uniformPath : uniformPaths) {
			List<Chunk> chunks = byPathIndex.getChunks(uniformPath);
			chunkCache.put(uniformPath, chunks);

			// For each partner file, the positions (own chunk, partner chunk) with equal hashes.
			Map<String, Set<Long>> matchesByPartner = new LinkedHashMap<>();
			for (int i = 0; i < chunks.size(); i++) {
				for (ChunkOccurrence occurrence : byHashIndex.getOccurrences(chunks.get(i).getHash())) {
					boolean samePlace = occurrence.getUniformPath().equals(uniformPath)
							&& occurrence.getChunkIndex() == i;
					boolean sameFile = occurrence.getUniformPath().equals(uniformPath);
					if (samePlace || (sameFile && !includeInnerFileClones)) {
						continue;
					}
					matchesByPartner.computeIfAbsent(occurrence.getUniformPath(), path -> new TreeSet<>())
							.add(pack(i, occurrence.getChunkIndex()));
				}
			}

			// Runs of own chunks (first, last) with the partner regions matching them.
			Map<Long, List<Clone>> partnersByRun = new LinkedHashMap<>();
			for (Map.Entry<String, Set<Long>> entry : matchesByPartner.entrySet()) {
				List<Chunk> partnerChunks = chunkCache.computeIfAbsent(entry.getKey(), this::getChunksUnchecked);
				Set<Long> matches = entry.getValue();
				for (long match : matches) {
					int own = (int) (match >> 32);
					int partner = (int) match;
					if (matches.contains(pack(own - 1, partner - 1))) {
						// not the start of a run
						continue;
					}
					int length = 0;
					while (matches.contains(pack(own + length + 1, partner + length + 1))) {
						length++;
					}
					if (length + chunkLength < minLength || partner + length >= partnerChunks.size()) {
						continue;
					}
					partnersByRun.computeIfAbsent(pack(own, own + length), run -> new ArrayList<>())
							.add(createClone(entry.getKey(), partnerChunks.get(partner),
									partnerChunks.get(partner + length)));
				}
			}

			for (Map.Entry<Long, List<Clone>> run : partnersByRun.entrySet()) {
				int first = (int) (run.getKey() >> 32);
				int last = (int) (long) run.getKey();
				List<Clone> clones = new ArrayList<>();
				clones.add(createClone(uniformPath, chunks.get(first), chunks.get(last)));
				clones.addAll(run.getValue());
				int normalizedLength = last - first + chunkLength;
				if (reporter.shouldReport(normalizedLength, clones.size())) {
					reporter.report(new CloneClass(normalizedLength, clones));
				}
			}
		}
	}

	/** Returns the chunks of the file, wrapping storage problems (for use in lambdas). */
	private List<Chunk> getChunksUnchecked(String uniformPath) {
		try {
			return byPathIndex.getChunks(uniformPath);
		} catch (SolmeRioException e) {
			throw new IllegalStateException("Could not read clone chunks of " + uniformPath, e);
		}
	}

	/** Creates the clone spanning the lines of the given first and last chunk (lines are 1-based). */
	private static Clone createClone(String uniformPath, Chunk first, Chunk last) {
		return new Clone(uniformPath, new TextRegionLocation(uniformPath, uniformPath, -1, -1,
				first.getFirstLine() + 1, last.getLastLine() + 1));
	}

	/** Packs two non-negative ints into one long (first in the upper half). */
	private static long pack(int first, int second) {
		return ((long) first << 32) | (second & 0xffffffffL);
	}
}
