package com.melnevo.index.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** Tests the migration of dashboard descriptors through all versions after the first. */
class EDashboardDescriptorVersionTest {

	/**
	 * A widget stored in the first version gets the current names of its path, additional paths, project and stored
	 * test queries, loses the cushion setting and an empty project; the first version itself cannot be migrated to.
	 */
	@Test
	void migratesWidgetsToCurrentVersion() throws Exception {
		String descriptor = "{\"widgets\":[{\"Path\":{\"Project\":\"p\"},\"Additional paths\":{\"Project\":\"q\"},"
				+ "\"Enable cushion\":true,\"Project\":\"\",\"stored test queries\":[]}]}";
		EDashboardDescriptorVersion[] versions = EDashboardDescriptorVersion.values();
		for (int i = 1; i < versions.length; i++) {
			descriptor = versions[i].migrate(descriptor);
		}

		assertEquals(JsonParser.parseString("{\"widgets\":[{\"path\":{\"project\":\"p\"},"
				+ "\"Additional paths\":[{\"project\":\"q\"}],\"Stored Test Queries\":[]}]}"),
				JsonParser.parseString(descriptor));
		assertEquals(EDashboardDescriptorVersion.DASHBOARD_DESCRIPTOR_VERSION_27,
				EDashboardDescriptorVersion.CURRENT_VERSION);
		assertThrows(UnsupportedOperationException.class, () -> versions[0].migrate("{}"));
	}
}
