/*
 * Checks that the usage count index, backed by an in-memory store, sums signed deltas per method
 * location and moves counts to new keys when a batch of moves is applied.
 */
package com.melnevo.index.usage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melnevo.index.testgap.MethodLocation;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Tests the index of usage counts per method. */
class MethodUsageCountIndexTest {

	/** Deltas add up per method, and moves of methods, also chained ones, carry the counts along. */
	@Test
	void addsDeltasAndAppliesMoves() throws StorageException {
		MethodUsageCountIndex index = new MethodUsageCountIndex(new InMemoryStore());
		// The keys come from the same file and region as the locations given as deltas below, so
		// reading by key finds the summed counts.
		String a = new MethodLocation("A.java", new OffsetBasedRegion(0, 10)).toIndexKey();
		String b = new MethodLocation("B.java", new OffsetBasedRegion(0, 10)).toIndexKey();
		PairList<MethodLocation, Long> deltas = new PairList<>();
		deltas.add(new MethodLocation("A.java", new OffsetBasedRegion(0, 10)), 3L);
		deltas.add(new MethodLocation("B.java", new OffsetBasedRegion(0, 10)), 5L);
		index.addUsageCountDeltas(deltas);
		PairList<MethodLocation, Long> more = new PairList<>();
		// A negative delta lowers the sum: A goes from 3 to 2.
		more.add(new MethodLocation("A.java", new OffsetBasedRegion(0, 10)), -1L);
		index.addUsageCountDeltas(more);
		assertEquals(List.of(2L, 5L), index.getValues(List.of(a, b)));

		PairList<String, String> moves = new PairList<>();
		// The moves chain: a goes to b while b goes to C. The asserts below expect A's count under
		// b and B's old count under C, so each move uses the values from before the batch.
		moves.add(a, b);
		moves.add(b, "C");
		// A move from a key without a count creates no entry, as the null read of "D" below
		// checks.
		moves.add("unknown", "D");
		index.applyMethodMoves(moves);

		// Key a is gone after the move, and the two moved counts are the only keys left.
		assertEquals(List.of(b, "C"), index.getAllKeys());
		assertEquals(2L, index.getValue(b));
		assertEquals(5L, index.getValue("C"));
		assertNull(index.getValue("D"));
	}
}
