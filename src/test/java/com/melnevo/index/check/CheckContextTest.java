package com.melnevo.index.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import eu.galriro.check.cpp.misra.CppMethodDeclarationsExtractorPhase;
import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Tests the context that checks run in: findings per file and check, and the results of the extraction phases. */
class CheckContextTest {

	/** Returns the location of the finding as "startLine-endLine:startOffset-endOffset". */
	private static String describe(IndexFinding finding) {
		TextRegionLocation location = (TextRegionLocation) finding.getLocation();
		return location.getRawStartLine() + "-" + location.getRawEndLine() + ":" + location.getRawStartOffset() + "-"
				+ location.getRawEndOffset();
	}

	/**
	 * Findings carry the running check and are kept per file; lines and offsets of the filtered text are mapped to the
	 * unfiltered text; analysing a file again drops its old findings.
	 */
	@Test
	void collectsFindingsPerFile() throws Exception {
		CheckInfo checkInfo = CheckRegistry.getInstance().getChecks().get(0);
		try (CheckContext context = new CheckContext(new CheckPhaseResultIndex(new InMemoryStore()),
				new InvertedCheckPhaseResultIndex(new InMemoryStore()))) {
			// the filter deletes the first line "// x\n"
			context.reset(new TokenElementInfo("a.cpp", ELanguage.CPP, "// x\nint a;\nint b;\n",
					List.of(new Deletion(0, 5, false))));
			context.setCheckInfo(checkInfo);
			context.createFindingForLines("line", 2, 2);
			context.createFindingForOffsets("offsets", 0, 3, ECodeViewOption.ETextViewOption.FILTERED_CONTENT);
			context.reset(new TokenElementInfo("b.cpp", ELanguage.CPP, "int c;\n", List.of()));
			context.createFindingForOffsets("raw", 4, 5, ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT);

			List<IndexFinding> findings = context.getUniformPathToFindings().getCollection("a.cpp");
			assertEquals(List.of("3-3:12-17", "2-2:5-7"), CollectionUtils.map(findings, CheckContextTest::describe));
			assertEquals(checkInfo.getName(), findings.get(0).getGroupName());
			assertEquals(checkInfo.getGroupName(), findings.get(0).getCategoryName());
			assertEquals(List.of("1-1:4-4"), CollectionUtils.map(
					context.getUniformPathToFindings().getCollection("b.cpp"), CheckContextTest::describe));

			context.reset(new TokenElementInfo("a.cpp", ELanguage.CPP, "int a;\n", List.of()));
			assertNull(context.getUniformPathToFindings().getCollection("a.cpp"));
		}
	}

	/** Switching to the next file drops the unfiltered syntax tree and tokens of the previous one. */
	@Test
	void resetDropsUnfilteredDataOfPreviousFile() throws Exception {
		try (CheckContext context = new CheckContext(new CheckPhaseResultIndex(new InMemoryStore()),
				new InvertedCheckPhaseResultIndex(new InMemoryStore()))) {
			context.reset(new TokenElementInfo("a.cpp", ELanguage.CPP, "int a;\n", List.of()));
			CheckProcessorBase.createUnfilteredAbstractSyntaxTree(context);
			context.reset(new TokenElementInfo("b.cpp", ELanguage.CPP, "int b;\n", List.of()));
			assertNull(context.getUnfilteredAbstractSyntaxTree());
			assertEquals(List.of(), context.getUnfilteredTokens());
		}
	}

	/** The values of a phase are listed from the inverted index and recreated by the phase when looked up by value. */
	@Test
	void readsPhaseResults() throws Exception {
		InvertedCheckPhaseResultIndex invertedIndex = new InvertedCheckPhaseResultIndex(new InMemoryStore());
		invertedIndex.insertRawValues(CppMethodDeclarationsExtractorPhase.class.getSimpleName(),
				Map.of("f", List.of(new RawExtractedValue<>("a.cpp", "f", new ArrayList<>()))));
		try (CheckContext context = new CheckContext(new CheckPhaseResultIndex(new InMemoryStore()), invertedIndex)) {
			assertEquals(List.of("f"), context.listAllPhaseValues(CppMethodDeclarationsExtractorPhase.class));
			List<IExtractedValue<?>> values = context
					.<IExtractedValue<?>> accessPhaseInvertedResult(CppMethodDeclarationsExtractorPhase.class)
					.apply("f");
			assertEquals(CppMethodDeclarationsExtractorPhase.FunctionDeclaration.class, values.get(0).getClass());
			assertEquals("a.cpp", values.get(0).getUniformPath());
			assertNull(context.accessPhaseInvertedResult(CppMethodDeclarationsExtractorPhase.class).apply("g"));
		}
	}
}
