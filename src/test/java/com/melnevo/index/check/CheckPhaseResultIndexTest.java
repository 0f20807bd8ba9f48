package com.melnevo.index.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.cpp.misra.CppExternDeclarationsExtractorPhase;
import eu.galriro.check.cpp.misra.CppMethodDeclarationsExtractorPhase;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Tests the index of the values that global extraction phases found per file. */
class CheckPhaseResultIndexTest {

	/** Returns the values with their additional information of the extracted values. */
	private static List<String> describe(List<? extends IExtractedValue<?>> values) {
		return CollectionUtils.map(values, value -> value.getUniformPath() + ":" + value.getValue() + ":"
				+ value.getAdditionalInformation());
	}

	/**
	 * The values of each phase and file are read back with their additional information, per phase; files without
	 * values are skipped; removed phases and files are gone.
	 */
	@Test
	void storesValuesPerPhaseAndFile() throws StorageException {
		CheckPhaseResultIndex index = new CheckPhaseResultIndex(new InMemoryStore());
		Map<Class<? extends IGlobalExtractionPhase<?, ?>>, PairList<String, List<? extends IExtractedValue<?>>>> values =
				new HashMap<>();
		PairList<String, List<? extends IExtractedValue<?>>> methods = new PairList<>();
		methods.add("a.cpp", List.of(new RawExtractedValue<>("a.cpp", "f", 1), new RawExtractedValue<>("a.cpp", "g", null)));
		values.put(CppMethodDeclarationsExtractorPhase.class, methods);
		PairList<String, List<? extends IExtractedValue<?>>> externs = new PairList<>();
		externs.add("a.cpp", List.of(new RawExtractedValue<>("a.cpp", "x", "int")));
		values.put(CppExternDeclarationsExtractorPhase.class, externs);
		index.storeValues(values);

		assertEquals(List.of("a.cpp:f:1", "a.cpp:g:null"), describe(index.getRawValues(
				CppMethodDeclarationsExtractorPhase.class.getSimpleName(), List.of("b.cpp", "a.cpp"))));
		assertEquals(List.of("a.cpp:x:int"), describe(index.getValuesCached(CppExternDeclarationsExtractorPhase.class,
				"a.cpp")));

		index.remove(List.of("a.cpp"), List.of(CppMethodDeclarationsExtractorPhase.class));
		assertEquals(List.of(), index.getRawValues(CppMethodDeclarationsExtractorPhase.class.getSimpleName(),
				List.of("a.cpp")));
		assertEquals(1, index.getRawValues(CppExternDeclarationsExtractorPhase.class.getSimpleName(),
				List.of("a.cpp")).size());
	}
}
