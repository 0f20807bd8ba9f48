/*
 * Drives the findings tracker through one commit on main in which the only file gains a line above
 * an already tracked finding. Every index the tracker uses is an in-memory one set on its fields.
 * The parent's file text and tracked findings serve as the baseline, the commit's findings and a
 * key delta naming the changed file are handed over, and init runs before process. Afterwards the
 * tracked findings, the churn list and the findings count metric of A.java are read back.
 */
package com.melnevo.index.tracking;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.dataflow.TestProcessorInfo;
import com.melnevo.index.metrics.FindingsCountMetricUtils;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.DerivedFindingsIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Tests the processor that tracks findings over commits. */
class FindingsTrackerTest {

	/** Creates a finding on the given text of the file. */
	private static IndexFinding finding(String message, String text, String region, int line) {
		// Offsets come from the first occurrence of the region text, and the end is inclusive:
		// "int y;" starts at 11 and ends at 16 in the old text, and at 19 and 24 in the new text.
		int start = text.indexOf(region);
		return new IndexFinding("Unused", "Code", message,
				new TextRegionLocation("A.java", "A.java", start, start + region.length() - 1, line, line));
	}

	/**
	 * A finding whose code moved keeps its id and birth commit at its new location, even next to a new finding of the
	 * same type and message at other code; the new finding is born in the commit, and the findings count leaves out
	 * blacklisted findings.
	 */
	@Test
	void keepsIdentityOfMovedFindings() throws SolmeRioException {
		String oldText = "class A {\n int y;\n}\n";
		// The new text inserts "int x;" above "int y;", moving that line from 2 to 3.
		String newText = "class A {\n int x;\n int y;\n}\n";
		CommitDescriptor parent = new CommitDescriptor("main", 10);
		CommitDescriptor commit = new CommitDescriptor("main", 20);
		FindingsTracker tracker = new FindingsTracker();
		tracker.commit = commit;
		tracker.commitDescriptorIndex = new CommitDescriptorIndex(new InMemoryStore());
		tracker.commitDescriptorIndex.setDefaultBranchName("main");
		// Registers the commit with the parent as its only parent, on the branch set as default
		// just above.
		tracker.commitDescriptorIndex.addCommit(new ParentedCommitDescriptor(commit, List.of(parent)));
		tracker.historyIndex = new ElementHistoryIndex(new InMemoryStore());
		tracker.findingChurnListIndex = new FindingChurnListIndex(new InMemoryStore());
		tracker.findingChurnCountIndex = new FindingChurnCountIndex(new InMemoryStore());
		tracker.codeChangeIndex = new CodeChangeIndex(new InMemoryStore());
		tracker.metricsIndex = new MetricsIndex(new InMemoryStore());
		tracker.blacklistIndex = new FindingBlacklistIndex(new InMemoryStore());
		// Blacklists the id X as a false positive, which keeps the tracked finding X out of the
		// findings count.
		tracker.blacklistIndex.setValue("X", new FindingBlacklistInfo("X", 1, "u", "r", EFindingBlacklistType.FALSE_POSITIVE));

		TokenElementIndex baselineContent = new TokenElementIndex(new InMemoryStore());
		baselineContent.setValue("A.java", new TokenElementInfo("A.java", ELanguage.JAVA, oldText, List.of()));
		TokenElementIndex content = new TokenElementIndex(new InMemoryStore());
		content.setValue("A.java", new TokenElementInfo("A.java", ELanguage.JAVA, newText, List.of()));
		// One baseline content index holding the old text stands beside the current one holding
		// the new text.
		tracker.setContentIndex(content, new TokenElementIndex[] { baselineContent });

		TrackedFindingsIndex tracked = new TrackedFindingsIndex(new InMemoryStore());
		PairList<UniformPath, ArrayList<TrackedFinding>> old = new PairList<>();
		old.add(UniformPath.valueOf("A.java"), new ArrayList<>(
				List.of(new TrackedFinding(finding("Unused", oldText, "int y;", 2), "X", parent, "p"))));
		tracked.setValuesForUniformPaths(old);
		// The same index serves as both current and baseline, so the old finding is read from it
		// and the tracking result is read back from it at the end.
		tracker.setTrackedFindingsIndex(tracked, new TrackedFindingsIndex[] { tracked });
		tracker.setTrackedFindingsByIdIndex(new TrackedFindingsByIdIndex(new InMemoryStore()),
				new TrackedFindingsByIdIndex[] { new TrackedFindingsByIdIndex(new InMemoryStore()) });

		FindingsIndex findings = new FindingsIndex(new InMemoryStore());
		PairList<String, ArrayList<IndexFinding>> current = new PairList<>();
		current.add("A.java", new ArrayList<>(
				List.of(finding("Unused", newText, "int x;", 2), finding("Unused", newText, "int y;", 3))));
		findings.setFindings("p", current, Map.of());
		// The key joins partition p and the path with #!#, marking A.java as changed; nothing is
		// listed as removed.
		tracker.setFindings(findings, new KeyDelta(List.of(new StorageKey("p#!#A.java")), List.of()));
		// No derived findings change in this commit.
		tracker.setDerivedFindings(new DerivedFindingsIndex(new InMemoryStore()), new KeyDelta(List.of(), List.of()));
		tracker.init(new TestProcessorInfo());
		tracker.process();

		// toMap throws on a duplicate id, so this also shows that the two findings got distinct
		// ids.
		Map<String, TrackedFinding> byId = tracked.getValuesForUniformPaths(List.of(UniformPath.valueOf("A.java")))
				.get(0).stream().collect(Collectors.toMap(TrackedFinding::getId, finding -> finding));
		assertEquals(2, byId.size());
		assertEquals(3, ((TextRegionLocation) byId.get("X").getLocation()).getRawStartLine());
		assertEquals(parent, byId.get("X").getBirthCommit());
		// After X is removed, only the new finding is left.
		byId.remove("X");
		assertEquals(commit, byId.values().iterator().next().getBirthCommit());
		// Only the new finding counts as added in this commit's churn.
		assertEquals(1, tracker.findingChurnListIndex.getEntry(commit).getAddedFindings().size());
		// Two findings minus the blacklisted X leave a count of 1 for A.java.
		assertEquals(Integer.valueOf(1),
				tracker.metricsIndex.getValue("A.java", FindingsCountMetricUtils.METRIC_PARTITION));
	}
}
