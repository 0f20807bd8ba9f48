package com.melnevo.index.tracking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.external.update.ExternalAnalysisResultsPersister;

import java.util.Set;

import org.junit.jupiter.api.Test;

/** Tests the option that groups partitions whose findings are tracked across each other. */
class PartitionTrackingGroupsOptionTest {

	/** Creates the option with the given text. */
	private static PartitionTrackingGroupsOption option(String groups) {
		PartitionTrackingGroupsOption option = new PartitionTrackingGroupsOption();
		option.partitionTrackingGroups = groups;
		return option;
	}

	/** Returns the findings partition of the given upload partition. */
	private static String partition(String name) {
		return ExternalAnalysisResultsPersister.makeExternalFindingsPartition(name);
	}

	/** Bracketed groups, separated by commas and any blanks, become sets of findings partitions. */
	@Test
	void parsesGroupsOfPartitions() {
		assertEquals(Set.of(Set.of(partition("a"), partition("b")), Set.of(partition("c"), partition("d"))),
				option(" [a  b],\n[c d] ").getPartitionTrackingGroups());
		assertEquals(Set.of(), option("").getPartitionTrackingGroups());
		assertNull(option("[a b], [c]").validate(null, null));
	}

	/** Text outside brackets, nested or empty brackets, and a partition in two groups are refused. */
	@Test
	void refusesInvalidGroups() {
		assertEquals("Invalid syntax.", option("a [b]").validate(null, null));
		assertEquals("Invalid syntax.", option("[a [b]]").validate(null, null));
		assertEquals("Invalid syntax.", option("[a] []").validate(null, null));
		assertTrue(option("[a b], [b c]").validate(null, null).startsWith("Partition \"b\" occurs more than once"));
	}
}
