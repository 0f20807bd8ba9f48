package com.melnevo.index.tracking.algorithm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Matches the findings of a commit (changed findings) to those of its baseline, so that a finding keeps its identity
 * over changes. Two findings can only match if they have the same type and (normalized) message and lie in the same
 * file, where a file moved in the commit is compared with its origin. Among those, findings at the same text (see
 * {@link EFindingIdentificationCriterion#LOCATION_CONTENT}) match first, then findings at the same location, and finally,
 * unless only exact matches are wanted, the remaining findings pairwise in the order of their lines. Each finding is
 * matched at most once.
 */
public class FindingsTrackingAlgorithm {

	/** The commit whose findings are tracked. */
	private final CommitDescriptor commit;

	/** The content at the commit. */
	private final TokenElementIndex changedContentIndex;

	/** The content at the baseline. */
	private final TokenElementIndex baselineContentIndex;

	/** The element history, which gives the origins of moved files; null to compare files by path only. */
	private final ElementHistoryIndex historyIndex;

	/** The logger. */
	private final ISolmeRioLogger logger;

	/** Constructor. */
	private FindingsTrackingAlgorithm(CommitDescriptor commit, TokenElementIndex changedContentIndex,
			TokenElementIndex baselineContentIndex, ElementHistoryIndex historyIndex, ISolmeRioLogger logger) {
		this.commit = commit;
		this.changedContentIndex = changedContentIndex;
		this.baselineContentIndex = baselineContentIndex;
		this.historyIndex = historyIndex;
		this.logger = logger;
	}

	/** Creates the algorithm that tracks the findings of the commit against its (first) parent. */
	public static FindingsTrackingAlgorithm createTrackingAlgorithm(CommitDescriptor commit,
			TokenElementIndex changedContentIndex, TokenElementIndex baselineContentIndex,
			ElementHistoryIndex historyIndex, IProfilingMonitor profilingMonitor, ISolmeRioLogger logger) {
		return new FindingsTrackingAlgorithm(commit, changedContentIndex, baselineContentIndex, historyIndex, logger);
	}

	/**
	 * Creates the algorithm that tracks the findings of a merge commit against a merged branch. The file moves of the
	 * element history are relative to the first parent, so files are compared by path only.
	 */
	public static FindingsTrackingAlgorithm createMergeTrackingAlgorithm(CommitDescriptor commit,
			TokenElementIndex changedContentIndex, TokenElementIndex baselineContentIndex,
			ElementHistoryIndex historyIndex, IProfilingMonitor profilingMonitor, ISolmeRioLogger logger) {
		return new FindingsTrackingAlgorithm(commit, changedContentIndex, baselineContentIndex, null, logger);
	}

	/** Returns the pairs of matching baseline and changed findings. */
	public PairList<TrackedFinding, TrackedFinding> performTracking(Collection<TrackedFinding> baselineFindings,
			Collection<TrackedFinding> changedFindings) throws StorageException {
		return performTracking(baselineFindings, changedFindings, false);
	}

	/**
	 * Returns the pairs of matching baseline and changed findings; with exactMatchesOnly, findings only match at the
	 * same text or location.
	 */
	public PairList<TrackedFinding, TrackedFinding> performTracking(Collection<TrackedFinding> baselineFindings,
			Collection<TrackedFinding> changedFindings, boolean exactMatchesOnly) throws StorageException {
		Map<String, List<TrackedFinding>> baselineByKey = new HashMap<>();
		for (TrackedFinding finding : baselineFindings) {
			baselineByKey.computeIfAbsent(matchKey(finding, finding.getLocation().getUniformPath()),
					key -> new ArrayList<>()).add(finding);
		}
		Map<String, TrackedElement> changedElements = new HashMap<>();
		Map<String, TrackedElement> baselineElements = new HashMap<>();
		Map<String, List<TrackedFinding>> changedByKey = new HashMap<>();
		for (TrackedFinding finding : changedFindings) {
			String path = finding.getLocation().getUniformPath();
			changedByKey.computeIfAbsent(matchKey(finding, determineOrigin(path)), key -> new ArrayList<>())
					.add(finding);
		}

		PairList<TrackedFinding, TrackedFinding> result = new PairList<>();
		Set<TrackedFinding> matched = new HashSet<>();
		for (Map.Entry<String, List<TrackedFinding>> entry : changedByKey.entrySet()) {
			List<TrackedFinding> candidates = baselineByKey.getOrDefault(entry.getKey(), List.of());
			List<TrackedFinding> changed = entry.getValue();
			match(changed, candidates, matched, result, (baseline, current) -> Objects.equals(
					locationContent(baseline, baselineContentIndex, baselineElements),
					locationContent(current, changedContentIndex, changedElements))
					&& locationContent(current, changedContentIndex, changedElements).isPresent());
			match(changed, candidates, matched, result,
					(baseline, current) -> baseline.getLocationString().equals(current.getLocationString()));
			if (!exactMatchesOnly) {
				Comparator<TrackedFinding> byLine = Comparator.comparingInt(FindingsTrackingAlgorithm::startLine);
				List<TrackedFinding> remainingBaseline = candidates.stream().filter(f -> !matched.contains(f))
						.sorted(byLine).toList();
				List<TrackedFinding> remainingChanged = changed.stream().filter(f -> !matched.contains(f))
						.sorted(byLine).toList();
				for (int i = 0; i < Math.min(remainingBaseline.size(), remainingChanged.size()); i++) {
					result.add(remainingBaseline.get(i), remainingChanged.get(i));
				}
			}
		}
		logger.debug("Tracked " + result.size() + " of " + changedFindings.size() + " findings at " + commit);
		return result;
	}

	/** A criterion of the pairs of findings to match in a pass. */
	private interface IMatchCriterion {

		/** Returns whether the findings match. */
		boolean matches(TrackedFinding baseline, TrackedFinding changed) throws StorageException;
	}

	/** Pairs each unmatched changed finding with the first unmatched candidate that meets the criterion. */
	private static void match(List<TrackedFinding> changed, List<TrackedFinding> candidates, Set<TrackedFinding> matched,
			PairList<TrackedFinding, TrackedFinding> result, IMatchCriterion criterion) throws StorageException {
		for (TrackedFinding current : changed) {
			if (matched.contains(current)) {
				continue;
			}
			for (TrackedFinding baseline : candidates) {
				if (!matched.contains(baseline) && criterion.matches(baseline, current)) {
					matched.add(baseline);
					matched.add(current);
					result.add(baseline, current);
					break;
				}
			}
		}
	}

	/** Returns the key of the findings a finding can match: its type, normalized message and (origin) path. */
	private static String matchKey(TrackedFinding finding, String path) {
		return EFindingIdentificationCriterion.MESSAGE.calculateCriterion(finding, null).orElse("") + "\n" + path;
	}

	/** Returns the path the file had in the baseline: its origin if the commit moved it, otherwise its path. */
	private String determineOrigin(String path) throws StorageException {
		if (historyIndex == null) {
			return path;
		}
		ElementHistoryEntry entry = historyIndex.getValue(path);
		if (entry != null && entry.getChangeType() == ERepositoryChangeType.ORIGIN_CHANGE
				&& commit.equals(entry.getCommit()) && entry.getOriginPath() != null) {
			return entry.getOriginPath();
		}
		return path;
	}

	/** Returns the text at the finding in the content, read once per file. */
	private static Optional<String> locationContent(TrackedFinding finding, TokenElementIndex contentIndex,
			Map<String, TrackedElement> elements) throws StorageException {
		String path = finding.getLocation().getUniformPath();
		TrackedElement element = elements.get(path);
		if (element == null) {
			TokenElementInfo info = contentIndex.getValue(UniformPath.valueOf(path));
			element = new TrackedElement(path, info == null ? null : info.getText());
			elements.put(path, element);
		}
		return EFindingIdentificationCriterion.LOCATION_CONTENT.calculateCriterion(finding, element);
	}

	/** Returns the start line of the finding, or 0 if it has none. */
	private static int startLine(TrackedFinding finding) {
		if (finding.getLocation() instanceof TextRegionLocation) {
			return ((TextRegionLocation) finding.getLocation()).getRawStartLine();
		}
		return 0;
	}
}
