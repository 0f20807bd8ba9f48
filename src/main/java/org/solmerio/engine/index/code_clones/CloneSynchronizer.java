package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.detection.CloneDetector;
import org.solmerio.engine.index.code_clones.report.ICloneClassReporter;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.CloneInfo;

/**
 * Stores the clone chunks of the changed files (removing those of deleted files) and the clones of every file whose
 * clones may have changed: the changed files and the files that share a chunk with their former or current code. A
 * file's clone list holds one instance per clone class of the file; the class id names all instances of the class
 * ("path:first-last", sorted), so that each instance points at its siblings.
 */
@ASolmeRioProcessor(description = "Stores the clone chunks and the clones of the files.")
public class CloneSynchronizer extends ContentIndexInputProcessorBase {

	/** The minimum length of a clone in lines of code. */
	private static final int MIN_CLONE_LENGTH = 10;

	/** The chunks of the files. */
	@ASolmeRioFieldParameter(parameter = CloneChunkByPathIndex.INDEX_NAME, attribute = "rw-index", description = "The chunks of the files.")
	public CloneChunkByPathIndex chunkIndex;

	/** The chunks of the files before the commit. */
	@ASolmeRioFieldParameter(parameter = CloneChunkByPathIndex.INDEX_NAME, attribute = "r-prev-index", description = "The chunks of the files before the commit.")
	public CloneChunkByPathIndex previousChunkIndex;

	/** The places of the chunks by hash. */
	@ASolmeRioFieldParameter(parameter = CloneChunkByHashIndex.INDEX_NAME, attribute = "rw-index", description = "The places of the chunks by hash.")
	public CloneChunkByHashIndex hashIndex;

	/** The clones of the files. */
	@ASolmeRioFieldParameter(parameter = CloneListIndex.INDEX_NAME, attribute = "rw-index", description = "The clones of the files.")
	public CloneListIndex cloneListIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		Set<String> hashes = new TreeSet<>();
		for (String uniformPath : contentDelta.getAllKeysAsStrings()) {
			previousChunkIndex.getChunks(uniformPath).forEach(chunk -> hashes.add(chunk.getHash()));
		}

		CloneChunkIndexInverter inverter = new CloneChunkIndexInverter();
		inverter.setCloneChunkByPathIndexes(chunkIndex, previousChunkIndex);
		inverter.byHashIndex = hashIndex;
		inverter.setContentIndex(contentIndex, contentDelta);
		inverter.init(getProcessorInfo());
		inverter.process();
		List<String> deletedPaths = contentDelta.getDeletedKeysAsStrings();
		chunkIndex.removeValues(deletedPaths);
		cloneListIndex.removeValues(deletedPaths);

		Set<String> affectedPaths = new TreeSet<>(contentDelta.getAddedOrChangedKeysAsStrings());
		for (String uniformPath : affectedPaths) {
			chunkIndex.getChunks(uniformPath).forEach(chunk -> hashes.add(chunk.getHash()));
		}
		for (String hash : hashes) {
			hashIndex.getOccurrences(hash).forEach(occurrence -> affectedPaths.add(occurrence.getUniformPath()));
		}
		affectedPaths.removeAll(deletedPaths);
		CloneDetector detector = new CloneDetector(chunkIndex, hashIndex);
		for (String uniformPath : affectedPaths) {
			storeClones(detector, uniformPath);
		}
		return null;
	}

	/** Stores the clones that the detector finds in the file, or removes its clone list if there are none. */
	private void storeClones(CloneDetector detector, String uniformPath) throws SolmeRioException {
		ArrayList<CloneInfo> clones = new ArrayList<>();
		detector.reportClones(List.of(uniformPath), new ICloneClassReporter() {

			/** {@inheritDoc} */
			@Override
			public boolean shouldReport(int normalizedLength, int numberOfClones) {
				return true;
			}

			/** {@inheritDoc} */
			@Override
			public void report(CloneClass cloneClass) {
				Set<String> instances = new TreeSet<>();
				for (Clone clone : cloneClass.getClones()) {
					instances.add(clone.getUniformPath() + ":" + clone.getLocation().getRawStartLine() + "-"
							+ clone.getLocation().getRawEndLine());
				}
				TextRegionLocation own = cloneClass.getClones().get(0).getLocation();
				clones.add(new CloneInfo(String.join(",", instances), uniformPath, own.getRawStartLine(),
						own.getRawEndLine()));
			}
		}, MIN_CLONE_LENGTH, true);
		if (clones.isEmpty()) {
			cloneListIndex.removeValue(uniformPath);
		} else {
			cloneListIndex.setValue(uniformPath, clones);
		}
	}
}
