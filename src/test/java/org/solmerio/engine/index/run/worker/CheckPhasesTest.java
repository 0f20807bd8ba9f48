package org.solmerio.engine.index.run.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.license.HeldLicense;
import org.solmerio.engine.persistence.index.schema.StorageLayer;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Analyses a Git project of C++ files through the worker loop, behind the licence, on a profile that switches on
 * checks reading extraction phases, and reads their findings through the findings service.
 */
class CheckPhasesTest {

	/** Lets the content updater include the files. */
	@BeforeEach
	void holdLicense() throws Exception {
		HeldLicense.hold();
	}

	/** Releases the licence. */
	@AfterEach
	void releaseLicense() throws Exception {
		HeldLicense.release();
	}

	/**
	 * A clause ending in a call of a function that another file declares noreturn (<code>_Noreturn</code>,
	 * <code>__attribute__</code>, <code>__declspec</code> or <code>[[noreturn]]</code>) is accepted, and
	 * declarations of one function with different signatures in two files are reported (MISRA 8.3). When the first
	 * file drops noreturn and mends the signature, the other files, unchanged, are checked again.
	 */
	@Test
	void checksReadPhaseValuesOfOtherFiles(@TempDir File temp) throws Exception {
		File repository = RepositoryContentStoresTest.createRepository(temp,
				new String[] { "a.h", "_Noreturn void fatal(const char *m);\nvoid f(int a);\n", "b.h",
						"void f(long a);\n", "c.h", "__attribute__((noreturn)) void die(int c);\n"
								+ "__declspec(noreturn) void quit(int c);\n[[noreturn]] void stop(int c);\n", "b.cpp",
						"void g(int x) {\n\tswitch (x) {\n\tcase 1:\n\t\tfatal(\"x\");\n\tcase 2:\n\t\tdie(2);\n"
								+ "\tcase 3:\n\t\tquit(3);\n\tcase 4:\n\t\tstop(4);\n\tdefault:\n\t\tbreak;\n\t}\n}\n"
						},
				new String[] { "a.h", "void fatal(const char *m);\nvoid f(long a);\n" });
		StorageLayer storageLayer = analyse(repository, "All declarations shall have the same function signature",
				"Non-empty switch clauses have to be terminated unconditionally");
		assertEquals(List.of("a.h:2 Parameter type ``int`` differs from declaration ``long``",
				"b.h:1 Parameter type ``long`` differs from declaration ``int``"),
				findings(storageLayer, "main:" + GitProjectChangeRetrievalTest.TIME));
		assertEquals(List.of("b.cpp:3 `case 1` has to be terminated unconditionally"),
				findings(storageLayer, "main:HEAD"));
	}

	/** A commit that only deletes a file checks the files depending on its phase values again. */
	@Test
	void checksAgainAfterDeletionOnlyCommit(@TempDir File temp) throws Exception {
		File repository = RepositoryContentStoresTest.createRepository(temp,
				new String[] { "a.h", "void f(int a);\n", "b.h", "void f(long a);\n" }, new String[] { "b.h", null });
		StorageLayer storageLayer = analyse(repository, "All declarations shall have the same function signature");
		assertEquals(List.of("a.h:1 Parameter type ``int`` differs from declaration ``long``",
				"b.h:1 Parameter type ``long`` differs from declaration ``int``"),
				findings(storageLayer, "main:" + GitProjectChangeRetrievalTest.TIME));
		assertEquals(List.of(), findings(storageLayer, "main:HEAD"));
	}

	/**
	 * Creates a project on the repository whose C++ profile switches on the given checks, and runs the worker loop
	 * over its two commits.
	 */
	private static StorageLayer analyse(File repository, String... checks) throws Exception {
		StorageLayer storageLayer = GitProjectChangeRetrievalTest.createStorageLayer();
		AnalysisProfile profile = new AnalysisProfile("profile", Set.of(ELanguage.CPP), Set.of());
		AnalysisGroup group = new AnalysisGroup("Bad practice");
		for (String check : checks) {
			group.setOptionValue(check, "YELLOW");
		}
		QualityIndicator indicator = new QualityIndicator("Bad practice");
		indicator.addGroup(group);
		profile.addQualityIndicator(indicator);
		GitProjectChangeRetrievalTest.createProjectThroughProjectCreator(storageLayer, repository, "", profile);
		GitProjectChangeRetrievalTest.runMinutes(GitProjectChangeRetrievalTest.createSchedulingData(storageLayer),
				storageLayer, new ArrayList<>(), 1, 2, 0);
		return storageLayer;
	}

	/** Returns the findings of the project at the commit as the findings service answers them ("path:line message"). */
	private static List<String> findings(StorageLayer storageLayer, String commit) throws Exception {
		List<String> findings = new ArrayList<>();
		for (JsonNode finding : AnalysisOnFileSystemProjectTest.query(storageLayer,
				GitProjectChangeRetrievalTest.PROJECT, "findings/", "", "recursive", "true", "t", commit)) {
			findings.add(finding.at("/location/uniformPath").asText() + ":"
					+ finding.at("/location/rawStartLine").asInt() + " " + finding.get("message").asText());
		}
		findings.sort(null);
		return findings;
	}
}
