package com.melnevo.index.testgap.dotnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import eu.galriro.solmerio.engine.testgap.analysis.feature.dotnet.ProfilerIdFeature;
import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.LineBasedRegion;

/** Tests the index that maps .NET profiler ids to source locations. */
class DotNetMethodMappingIndexTest {

	/** Returns mappings of the tokens to lines of the file. */
	private static PairList<String, SourceLocation> mappings(String file, String... tokens) {
		PairList<String, SourceLocation> mappings = new PairList<>();
		for (int i = 0; i < tokens.length; i++) {
			mappings.add(tokens[i], new SourceLocation(new LineBasedRegion(i + 1, i + 10), file));
		}
		return mappings;
	}

	/**
	 * Locations are read back by assembly (in any case) and token; replacing the mappings of an assembly drops its
	 * old tokens, and clearing an assembly keeps the others.
	 */
	@Test
	void replacesMappingsPerAssembly() throws StorageException {
		DotNetMethodMappingIndex index = new DotNetMethodMappingIndex(new InMemoryStore());
		index.replaceMappings("Core", mappings("Core.cs", "0x1", "0x2"));
		index.replaceMappings("Core2", mappings("Core2.cs", "0x1"));

		SourceLocation location = index.getSourceLocations(List.of(new ProfilerIdFeature("CORE", "0x2"))).get(0);
		assertEquals("Core.cs", location.getUniformPath());
		assertEquals(new LineBasedRegion(2, 11), location.getRegion());

		index.replaceMappings("core", mappings("New.cs", "0x2"));
		List<SourceLocation> locations = index.getSourceLocations(List.of(new ProfilerIdFeature("Core", "0x1"),
				new ProfilerIdFeature("Core", "0x2"), new ProfilerIdFeature("Core2", "0x1")));
		assertNull(locations.get(0));
		assertEquals("New.cs", locations.get(1).getUniformPath());
		assertEquals("Core2.cs", locations.get(2).getUniformPath());

		index.clearAssemblyInfo("Core");
		assertEquals(List.of("core2#!#0x1"), index.getAllKeys());
	}
}
