package com.melnevo.index.code_change;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jgit.diff.DiffAlgorithm;
import org.eclipse.jgit.diff.DiffAlgorithm.SupportedAlgorithm;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Records which code of each file was changed when. The key is the uniform path of a file, the value the list of its
 * {@link CodeChange}s (the changed line range and the timestamp of the commit that changed it). Used to find the
 * findings that lie in changed code. The changes of a file cover its current lines: each line with the last commit
 * that changed it.
 */
@Index(name = CodeChangeIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class CodeChangeIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "code-change";

	/** Constructor. */
	public CodeChangeIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the findings that lie in code changed at or after the given timestamp. A finding with a line region
	 * lies in changed code if a change at or after the timestamp overlaps its lines; a finding without line
	 * information if its file was changed at or after the timestamp.
	 */
	public List<TrackedFinding> reduceToFindingsInChangedCode(Collection<TrackedFinding> findings, long timestamp)
			throws StorageException {
		Map<String, List<CodeChange>> changesByPath = readChanges(findings);
		List<TrackedFinding> result = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			List<CodeChange> changes = changesByPath.get(finding.getLocation().getUniformPath());
			if (changes != null && isInChangedCode(finding.getLocation(), changes, timestamp)) {
				result.add(finding);
			}
		}
		return result;
	}

	/**
	 * Returns the findings that lie in code changed at or after the given timestamp, see
	 * {@link #reduceToFindingsInChangedCode(Collection, long)}, and logs how many were found.
	 */
	public List<TrackedFinding> reduceToFindingsInChangedCode(Collection<TrackedFinding> findings, long timestamp,
			ILogger logger) throws StorageException {
		List<TrackedFinding> result = reduceToFindingsInChangedCode(findings, timestamp);
		logger.debug(result.size() + " of " + findings.size() + " findings lie in code changed since " + timestamp);
		return result;
	}

	/**
	 * Records the change of the files (given by path, former text, {@code null} for a new file, and new text) by a
	 * commit at the timestamp: the lines that the commit added or changed get its timestamp, the others keep that of
	 * their former line.
	 */
	public void updateChanges(List<String> paths, List<String> formerTexts, List<String> texts, long timestamp)
			throws StorageException {
		List<List<CodeChange>> formerChanges = StorageUtils.deserializeValues(store.getWithStrings(paths));
		PairList<String, byte[]> changes = new PairList<>();
		for (int i = 0; i < paths.size(); i++) {
			RawText text = new RawText(texts.get(i).getBytes(StandardCharsets.UTF_8));
			long[] lastChanges = new long[text.size()];
			Arrays.fill(lastChanges, timestamp);
			if (formerTexts.get(i) != null) {
				RawText formerText = new RawText(formerTexts.get(i).getBytes(StandardCharsets.UTF_8));
				long[] formerLastChanges = new long[formerText.size()];
				for (CodeChange change : formerChanges.get(i) == null ? List.<CodeChange>of() : formerChanges.get(i)) {
					Arrays.fill(formerLastChanges, change.startLine - 1, change.endLine, change.timestamp);
				}
				int formerLine = 0;
				int line = 0;
				for (Edit edit : DiffAlgorithm.getAlgorithm(SupportedAlgorithm.HISTOGRAM).diff(RawTextComparator.DEFAULT,
						formerText, text)) {
					System.arraycopy(formerLastChanges, formerLine, lastChanges, line, edit.getBeginB() - line);
					formerLine = edit.getEndA();
					line = edit.getEndB();
				}
				System.arraycopy(formerLastChanges, formerLine, lastChanges, line, lastChanges.length - line);
			}
			ArrayList<CodeChange> fileChanges = new ArrayList<>();
			for (int line = 0; line < lastChanges.length; line++) {
				CodeChange last = fileChanges.isEmpty() ? null : fileChanges.get(fileChanges.size() - 1);
				if (last != null && last.timestamp == lastChanges[line] && last.endLine == line) {
					last.endLine++;
				} else if (lastChanges[line] > 0) {
					fileChanges.add(new CodeChange(lastChanges[line], line + 1));
				}
			}
			changes.add(paths.get(i), StorageUtils.serialize(fileChanges));
		}
		store.putWithStrings(changes);
	}

	/** Removes the changes of the (deleted) files. */
	public void removeChanges(List<String> paths) throws StorageException {
		store.removeWithStrings(paths);
	}

	/** Reads the changes of the files of the given findings, by uniform path. Files without changes are left out. */
	private Map<String, List<CodeChange>> readChanges(Collection<TrackedFinding> findings) throws StorageException {
		List<String> paths = findings.stream().map(finding -> finding.getLocation().getUniformPath()).distinct()
				.collect(Collectors.toList());
		List<List<CodeChange>> changes = StorageUtils.deserializeValues(store.getWithStrings(paths));
		Map<String, List<CodeChange>> result = new HashMap<>();
		for (int i = 0; i < paths.size(); i++) {
			if (changes.get(i) != null) {
				result.put(paths.get(i), changes.get(i));
			}
		}
		return result;
	}

	/** Returns whether the location overlaps one of the changes made at or after the timestamp. */
	private static boolean isInChangedCode(ElementLocation location, List<CodeChange> changes, long timestamp) {
		for (CodeChange change : changes) {
			if (change.timestamp < timestamp) {
				continue;
			}
			if (!(location instanceof TextRegionLocation)) {
				return true;
			}
			TextRegionLocation region = (TextRegionLocation) location;
			if (region.getRawStartLine() <= change.endLine && change.startLine <= region.getRawEndLine()) {
				return true;
			}
		}
		return false;
	}

	/** A change of the lines of a file (1-based, inclusive) at a point in time. */
	private static class CodeChange implements Serializable {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** The timestamp of the commit that made the change. */
		private long timestamp;

		/** The first changed line. */
		private int startLine;

		/** The last changed line. */
		private int endLine;

		/** Creates the change of the line by a commit at the timestamp. */
		private CodeChange(long timestamp, int line) {
			this.timestamp = timestamp;
			this.startLine = line;
			this.endLine = line;
		}
	}
}
