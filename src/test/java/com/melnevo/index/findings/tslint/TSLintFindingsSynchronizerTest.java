package com.melnevo.index.findings.tslint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.dataflow.TestProcessorInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageKey;

/** Tests the processor that runs TSLint and synchronizes its findings. */
class TSLintFindingsSynchronizerTest {

	/**
	 * The TypeScript files are written to disk and listed for the tool; the findings of its checkstyle report are
	 * stored for their files under their rule, files of other languages are not linted.
	 */
	@Test
	void synchronizesFindingsOfTheReport(@TempDir Path temp) throws IOException, SolmeRioException {
		// If the config lacks src/a.ts or names b.js, the script exits 1 before printing any
		// report. The report's file name is built from pwd -P, an absolute physical path, which
		// has to be mapped back to "src/a.ts".
		TSLintFindingsSynchronizer synchronizer = createSynchronizer(temp,
				"grep -q src/a.ts tslintconfig.json || exit 1\ngrep -q b.js tslintconfig.json && exit 1\n"
						+ "echo \"<checkstyle><file name='$(pwd -P)/src/a.ts'><error line='2' source='failure.tslint.no-console'"
						+ " message='Calls to console are not allowed'/></file></checkstyle>\"\n");
		synchronizer.process();

		// getFirstList holds the paths that have findings; only the TypeScript file has any.
		assertEquals(List.of("src/a.ts"), synchronizer.findingsIndex.getAllFindings().getFirstList());
		IndexFinding finding = synchronizer.findingsIndex.getAllFindings().getSecondList().get(0).get(0);
		// The report source "failure.tslint.no-console" ends up as type id "TSLint/no-console".
		assertEquals("TSLint/no-console: Calls to console are not allowed",
				finding.getTypeId() + ": " + finding.getMessage());
		assertEquals(2, ((org.solmerio.engine.commons.findings.location.TextRegionLocation) finding.getLocation())
				.getRawStartLine());
	}

	/** A failing run of an outdated TSLint is reported as such. */
	@Test
	void rejectsOutdatedTool(@TempDir Path temp) throws IOException, SolmeRioException {
		// Called with "-v", the script prints 3.15.1 and exits 0; any other call exits 2, so the
		// lint run itself fails.
		TSLintFindingsSynchronizer synchronizer = createSynchronizer(temp,
				"[ \"$1\" = -v ] && echo 3.15.1 && exit 0\nexit 2\n");
		assertTrue(assertThrows(SolmeRioException.class, synchronizer::process).getMessage()
				.startsWith("Outdated TSLint version (3.15.1)"));
	}

	/** Creates the synchronizer for a TypeScript and a JavaScript file, with a tool running the given script. */
	private static TSLintFindingsSynchronizer createSynchronizer(Path temp, String script)
			throws IOException, SolmeRioException {
		Path tool = temp.resolve("tslint");
		Files.writeString(tool, "#!/bin/sh\n" + script);
		// The execute bit lets the script be started as a process through its "#!/bin/sh" line.
		tool.toFile().setExecutable(true);
		TokenElementIndex content = new TokenElementIndex(new InMemoryStore());
		// The key, the info path and the lookup path are all "src/a.ts", so the report's finding
		// can be tied to this entry.
		content.setValue("src/a.ts", new TokenElementInfo("src/a.ts", ELanguage.JAVASCRIPT, "let a;\nconsole.log(a);\n", List.of()));
		content.setValue("b.js", new TokenElementInfo("b.js", ELanguage.JAVASCRIPT, "var b;\n", List.of()));
		TSLintFindingsSynchronizer synchronizer = new TSLintFindingsSynchronizer();
		synchronizer.tslintExecutablePath = tool.toString();
		synchronizer.findingsIndex = new FindingsIndex(new InMemoryStore());
		synchronizer.schemaIndex = new FindingsSchemaIndex(new InMemoryStore());
		synchronizer.pathLookupIndex = new PathLookupIndex(new InMemoryStore());
		synchronizer.pathLookupIndex.addPaths(List.of("src/a.ts", "b.js"));
		// Both keys go in the delta's first list; the second list is empty.
		synchronizer.setContent(content, new KeyDelta(List.of(new StorageKey("src/a.ts"), new StorageKey("b.js")), List.of()));
		// The directory handed to init must exist, so it is created first.
		Files.createDirectories(temp.resolve("tmp"));
		// init runs last, after every injected field is set.
		synchronizer.init(new TestProcessorInfo(temp.resolve("tmp").toFile()));
		return synchronizer;
	}
}
