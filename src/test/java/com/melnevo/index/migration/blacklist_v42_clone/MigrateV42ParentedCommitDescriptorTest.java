/*
 * Checks how a commit descriptor with parents reports its parents in three shapes: no parent,
 * exactly one parent, and several parents given as a list. For the merge commit the first list
 * element becomes the first parent and the rest the other parents. The copy constructor keeps the
 * full parent list in order.
 */
package com.melnevo.index.migration.blacklist_v42_clone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Tests the commit descriptor with parents used by the blacklist migration. */
class MigrateV42ParentedCommitDescriptorTest {

	/** Start, normal and merge commits tell their first and other parents; copies keep their own parent list. */
	@Test
	void tellsParentsOfStartNormalAndMergeCommits() {
		MigrateV42CommitDescriptor a = new MigrateV42CommitDescriptor("main", 1);
		MigrateV42CommitDescriptor b = new MigrateV42CommitDescriptor("feature", 2);
		MigrateV42CommitDescriptor c = new MigrateV42CommitDescriptor("other", 3);

		MigrateV42ParentedCommitDescriptor start = new MigrateV42ParentedCommitDescriptor("main", 1);
		assertTrue(start.isStartCommit());
		assertNull(start.getFirstParentCommit());
		assertEquals(List.of(), start.getOtherParentCommits());

		MigrateV42ParentedCommitDescriptor normal = new MigrateV42ParentedCommitDescriptor("main", 5, a);
		assertFalse(normal.isMergeCommit());
		assertEquals(a, normal.getFirstParentCommit());
		assertEquals(List.of(), normal.getOtherParentCommits());

		List<MigrateV42CommitDescriptor> parents = new ArrayList<>(List.of(a, b, c));
		MigrateV42ParentedCommitDescriptor merge = new MigrateV42ParentedCommitDescriptor(
				new MigrateV42CommitDescriptor("main", 9), parents);
		// Clearing the caller's list after construction checks that the merge descriptor does not
		// depend on it: the assertions below still see a, b and c.
		parents.clear();
		assertTrue(merge.isMergeCommit());
		assertEquals(a, merge.getFirstParentCommit());
		assertEquals(List.of(b, c), merge.getOtherParentCommits());
		// Expected text is the descriptor's own toString followed by " parent:" and each parent,
		// in list order.
		assertEquals(merge + " parent:" + a + " parent:" + b + " parent:" + c, merge.toStringWithParents());
		assertEquals(List.of(a, b, c), new MigrateV42ParentedCommitDescriptor(merge).getParentCommits());
	}
}
