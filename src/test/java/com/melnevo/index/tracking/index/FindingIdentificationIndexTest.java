package com.melnevo.index.tracking.index;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.tracking.algorithm.EFindingIdentificationCriterion;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.SetMap;

/** Tests the index that finds the ids of tracked findings by criterion values. */
class FindingIdentificationIndexTest {

	/**
	 * Merged characteristics are found again by criterion and value, as hex ids; other values and other criteria with
	 * the same value find nothing, and earlier characteristics are kept by later merges.
	 */
	@Test
	void findsFindingIdsByCriterionAndValue() throws StorageException {
		FindingIdentificationIndex index = new FindingIdentificationIndex(new InMemoryStore());
		byte[] messageKey = FindingIdentificationIndex.createKey(EFindingIdentificationCriterion.MESSAGE, "msg");
		SetMap<ByteArrayWrapper, ByteArrayWrapper> first = new SetMap<>();
		first.add(new ByteArrayWrapper(messageKey), new ByteArrayWrapper(new byte[] { 0x0a, (byte) 0xff }));
		index.mergeCharacteristics(first);
		index.persistCharacteristics(List.of(FindingIdentificationIndex.createKey(new byte[] { 0x01 },
				EFindingIdentificationCriterion.MESSAGE, "msg")));

		assertEquals(List.of("01", "0AFF"), index
				.getFindingIdsForCriterionValue(EFindingIdentificationCriterion.MESSAGE, "msg").stream().sorted().toList());
		assertEquals(List.of(),
				index.getFindingIdsForCriterionValue(EFindingIdentificationCriterion.MESSAGE, "other"));
		assertEquals(List.of(),
				index.getFindingIdsForCriterionValue(EFindingIdentificationCriterion.FINDING_TYPE, "msg"));
		assertEquals(2, index.getFindingIdsForCriterionValues(
				List.of(messageKey, FindingIdentificationIndex.createKey(EFindingIdentificationCriterion.MESSAGE, "x")))
				.get(0).size());
	}
}
