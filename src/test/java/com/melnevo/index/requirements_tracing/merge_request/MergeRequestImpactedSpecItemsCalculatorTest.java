/*
 * Checks the delta of spec item references that a merge request computes from two versions of one
 * in-memory project. The issue references of A.java and the code references per spec item are
 * written at the merge base on main and at the source head on feature. The calculator then gets
 * both commits and the changed file list, and its reference diffs are compared as strings. Only
 * added and removed references are expected, so a reference that just moves inside a method with
 * the same signature must yield no diff.
 */
package com.melnevo.index.requirements_tracing.merge_request;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.issue_reference.IssueReference;
import org.solmerio.engine.index.issue_reference.SpecItemCodeReference;
import org.solmerio.engine.index.issue_reference.SpecItemCodeReference.ReferencedShallowEntity;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;

import com.melnevo.index.issue_reference.IssueReferenceIndex;
import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;
import com.melnevo.index.merge_request.MergeBaseInfo;

/** Tests the spec item references that a merge request adds and removes. */
class MergeRequestImpactedSpecItemsCalculatorTest {

	/**
	 * R1 is referenced only at the merge base (removed), R3 only at the source head (added); R2 moves to another line
	 * in a method with the same signature, so it is unchanged.
	 */
	@Test
	void reportsAddedAndRemovedReferences() throws StorageException {
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		// The empty schema is saved under the same name "p" that the next line opens.
		storageLayer.saveProjectIndexSchema("p", new IndexSchema());
		SchemaAwareStorageSystem project = storageLayer.openProjectStorageSystem("p");
		// The merge base is main at timestamp 10 and the source head is feature at 20; these pairs
		// match the commit descriptors given to the calculator below.
		HistoryAccessOption base = HistoryAccessOption.readTimestamp("main", 10);
		HistoryAccessOption head = HistoryAccessOption.readTimestamp("feature", 20);
		// Ties the head version to main at 10, the commit later named as merge base.
		head.setExplicitParentCommit("main", 10);
		seed(project, base, List.of(new IssueReference("R1", 3), new IssueReference("R2", 8)),
				Map.of("R1", ref(3, "foo"), "R2", ref(8, "bar")));
		seed(project, head, List.of(new IssueReference("R2", 9), new IssueReference("R3", 2)),
				Map.of("R2", ref(9, "bar"), "R3", ref(2, "baz")));

		MergeRequestImpactedSpecItemsCalculator calculator = new MergeRequestImpactedSpecItemsCalculator(
				new MergeRequestImpactedSpecItemsCalculatorIndexes(project, null, new CommitDescriptor("feature", 20),
						new MergeBaseInfo(new CommitDescriptor("main", 10), List.of())),
				List.of("A.java"));

		// Compared as a set, so the order of the diffs does not matter; the side that lacks the
		// reference shows its line as null, and R2 gets no entry.
		assertEquals(Set.of("ADDED reference to R3 in A.java (source head line 2, merge base line null)",
				"REMOVED reference to R1 in A.java (source head line null, merge base line 3)"),
				calculator.calculateDelta().getReferenceDiffs().stream().map(Object::toString)
						.collect(Collectors.toSet()));
	}

	/** Returns a code reference in A.java from the comment line, in the named method. */
	private static SpecItemCodeReference ref(int line, String method) {
		ReferencedShallowEntity entity = new ReferencedShallowEntity(method, line + 1, line + 3,
				List.of("void", method, "("));
		// The same entity is passed twice, and the reference points at the comment line itself.
		return new SpecItemCodeReference("A.java", line, entity, entity, null);
	}

	/** Stores the issue references of A.java and the code references by spec item at the given version. */
	private static void seed(SchemaAwareStorageSystem project, HistoryAccessOption option,
			List<IssueReference> issueReferences, Map<String, SpecItemCodeReference> codeReferences)
			throws StorageException {
		project.openProjectIndex(IssueReferenceIndex.class, option).setValue("A.java",
				new ArrayList<>(issueReferences));
		SpecItemCodeReferenceIndex index = project.openProjectIndex(SpecItemCodeReferenceIndex.class, option);
		for (Map.Entry<String, SpecItemCodeReference> entry : codeReferences.entrySet()) {
			// Each spec item id maps to a one-element list holding its single code reference.
			index.setValue(entry.getKey(), new ArrayList<>(List.of(entry.getValue())));
		}
	}
}
