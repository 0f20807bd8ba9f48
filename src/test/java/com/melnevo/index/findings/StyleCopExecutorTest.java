package com.melnevo.index.findings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.dataflow.TestProcessorInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.commons.util.FileToDiskWriter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Tests the processor that runs the StyleCop executor. */
class StyleCopExecutorTest {

	/**
	 * An unreadable settings file fails before anything is written; without one, the sources are written to disk and
	 * listed for the tool, and a run without the bundled tool fails cleanly.
	 */
	@Test
	void writesSourceListingAndFailsWithoutTool(@TempDir Path temp) throws IOException {
		StyleCopExecutor executor = new StyleCopExecutor(
				List.of(new TokenElementInfo("src/A.cs", ELanguage.CS, "class A {}", List.of())));
		executor.init(new TestProcessorInfo(temp.toFile()));
		executor.extractor = new FileToDiskWriter();
		executor.extractor.init(new TestProcessorInfo(temp.toFile()));
		executor.addOutputParameters("report.xml", StyleCopExecutor.TMPDIR_VALUE);

		executor.settingsFile = temp.resolve("missing.settings").toString();
		assertTrue(assertThrows(SolmeRioException.class, executor::analyzeFiles).getMessage()
				.endsWith("is not a readable file."));
		assertTrue(!new File(temp.toFile(), "sources.lst").exists());

		executor.settingsFile = null;
		assertThrows(SolmeRioException.class, executor::analyzeFiles);
		List<String> listed = Files.readAllLines(temp.resolve("sources.lst"));
		assertEquals("class A {}", Files.readString(Path.of(listed.get(0))));
		assertThrows(SolmeRioException.class, executor::process);
	}
}
