package org.solmerio.engine.index.system_info;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Tests the system information fragment about the running Java VM. */
class JavaSystemInfoFragmentTest {

	/** The fragment lists the facts of the running VM under their captions. */
	@Test
	void listsFactsOfRunningVm() {
		JavaSystemInfoFragment fragment = new JavaSystemInfoFragment();
		List<SystemInfoEntry> entries = fragment.convertToKeyValuePairs();

		assertEquals(7, entries.size());
		assertEquals("JVM version", entries.get(0).getName());
		assertEquals(System.getProperty("java.version"), entries.get(0).getValue());
		assertEquals(System.getProperty("user.dir"), entries.get(5).getValue());
		assertTrue(fragment.toJavaInfo().endsWith("(Java " + System.getProperty("java.version") + ")"));
	}
}
