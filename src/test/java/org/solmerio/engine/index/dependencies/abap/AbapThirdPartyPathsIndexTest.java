package org.solmerio.engine.index.dependencies.abap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Tests the index of the package paths of third-party ABAP objects. */
class AbapThirdPartyPathsIndexTest {

	/**
	 * Objects are found by type and name regardless of the name's case, paths are formatted with the object name, and
	 * entries are removed per type.
	 */
	@Test
	void findsObjectPathsByTypeAndName() throws StorageException {
		AbapThirdPartyPathsIndex index = new AbapThirdPartyPathsIndex(new InMemoryStore());
		String classKey = AbapThirdPartyPathsIndex.buildKey(EAbapObjectType.CLAS, "zcl_util");
		index.setValue(classKey, "vendor/util");
		index.setValue(AbapThirdPartyPathsIndex.buildKey(EAbapObjectType.PROG, "ZREPORT"), "vendor/reports/");

		assertEquals(EAbapObjectType.CLAS, AbapThirdPartyPathsIndex.getObjectType(classKey));
		assertEquals(Arrays.asList("vendor/util/ZCL_UTIL", null), index.getObjectPathsForKeys(
				List.of(classKey, AbapThirdPartyPathsIndex.buildKey(EAbapObjectType.INTF, "zcl_util"))));
		assertEquals(Arrays.asList(null, "vendor/util"), index.getThirdPartyObjectPackagePaths("Zcl_Util",
				new EAbapObjectType[] { EAbapObjectType.INTF, EAbapObjectType.CLAS }).extractSecondList());

		index.removeEntriesForObjectTypes(Set.of(EAbapObjectType.CLAS));
		assertEquals(List.of(), index.getAllKeysForType(EAbapObjectType.CLAS));
		assertEquals(List.of("PROG!=!ZREPORT"), index.getAllKeysForType(EAbapObjectType.PROG));
	}
}
