/*
 * Checks that the parse log processor writes an entry only for a file whose content does not parse
 * completely. Two Java files are put into an in-memory token element index. The processor's index
 * and commit fields are then set directly, and its content is given with a delta naming both files
 * as added or changed, before process() runs.
 */
package com.melnevo.index.parse_log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageKey;

/** Tests the processor that logs scanner and parser problems of changed files. */
class ParseLogSynchronizerTest {

	/** An incompletely parsed file gets a log entry at the line of the incomplete node; a complete file none. */
	@Test
	void logsIncompletelyParsedFiles() throws SolmeRioException {
		TokenElementIndex content = new TokenElementIndex(new InMemoryStore());
		content.setValue("A.java", new TokenElementInfo("A.java", ELanguage.JAVA, "class A {\n}\n", List.of()));
		// B's text stops inside an unclosed method and class body; A's text is a complete class.
		content.setValue("B.java", new TokenElementInfo("B.java", ELanguage.JAVA, "// B\nclass B {\nvoid m() {\n",
				List.of()));
		ParseLogIndex parseLog = new ParseLogIndex(new InMemoryStore());
		CommitDescriptor commit = new CommitDescriptor("main", 10);

		ParseLogSynchronizer synchronizer = new ParseLogSynchronizer();
		// The fields are set directly, before setContent and process, which both run against them.
		synchronizer.parseLogIndex = parseLog;
		synchronizer.commit = commit;
		synchronizer.setContent(content,
				new KeyDelta(List.of(new StorageKey("A.java"), new StorageKey("B.java")), List.of()));
		synchronizer.process();

		List<DetailedParseLogEntry> entries = parseLog.getAllParseLogEntries();
		assertEquals(1, entries.size());
		assertEquals("B.java", entries.get(0).getUniformPath());
		assertEquals(commit, entries.get(0).getCommit());
		assertEquals(2, entries.get(0).getLine());
		assertTrue(entries.get(0).getMessage().startsWith("Incompletely parsed node: "));
	}
}
