package org.solmerio.engine.service.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMapVersionIndex;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMappingIndex;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMap;
import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMapUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.worker.RecordingLogger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Tests the upload of Istanbul coverage of generated JavaScript as the service handler runs it: the coverage of
 * {@code app.js} (version 1.0) is mapped through its source map to {@code src/app.ts}. In this package to make the
 * caller a project administrator.
 */
class IstanbulCoverageUploadServiceTest {

	/** The report: the statement of line 1 ran twice, that of line 3 never. */
	private static final String REPORT = "{\"/build/app.js\": {\"path\": \"/build/app.js\", \"statementMap\": {"
			+ "\"0\": {\"start\": {\"line\": 1, \"column\": 0}, \"end\": {\"line\": 1, \"column\": 5}},"
			+ "\"1\": {\"start\": {\"line\": 3, \"column\": 0}, \"end\": {\"line\": 3, \"column\": 5}}},"
			+ "\"s\": {\"0\": 2, \"1\": 0}}}";

	/** The storage layer in memory. */
	private final StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
			StorageCacheRegistry.createCacheProvider(new LocalMessageBroker()), new LocalMessageBroker());

	/** Registers the caches and the services. */
	@BeforeAll
	static void registerServices() {
		ProjectAdministratorServices.registerCachesAndServices();
	}

	/** Creates project "p" with the source, and version 1.0 with the source map of app.js at main:1000. */
	@BeforeEach
	void createProject() throws Exception {
		SchemaAwareStorageSystem project = ProjectAdministratorServices.createProjectOnMain(storageLayer);
		HistoryAccessOption at1000 = HistoryAccessOption.readTimestamp("main", 1000);
		project.openProjectIndex(PathLookupIndex.class, at1000).addPaths(List.of("src/app.ts"));
		project.openProjectIndex(TokenElementIndex.class, "content", at1000).setValue("src/app.ts",
				TokenElementInfo.createWithLocalPreprocessing("src/app.ts", ELanguage.JAVASCRIPT, "a();\nb();\nc();\n"));
		JavaScriptSourceMap sourceMap = JsonUtils.deserializeFromJsonWithNullCheck("{\"version\": 3, \"file\": "
				+ "\"app.js\", \"sources\": [\"src/app.ts\"], \"names\": [], \"mappings\": \"AAAA;AACA;AACA\"}",
				JavaScriptSourceMap.class);
		sourceMap.setDecodedMapping(JavaScriptSourceMapUtils.decodeSourceMap(sourceMap.getMappings()));
		project.openProjectIndex(JavaScriptSourceMappingIndex.class, at1000).putMapping("1.0", "app.js", sourceMap);
		project.openProjectIndex(JavaScriptSourceMapVersionIndex.class, null).insertVersionTimestamp("1.0",
				new CommitDescriptor("main", 1000), new RecordingLogger());
	}

	/** Uploads the report for the version to partition "js". */
	private void upload(String version, String report) throws Exception {
		PairList<String, LazyMultiPartContent> parts = new PairList<>();
		parts.add("report", new LazyMultiPartContent(report.getBytes(StandardCharsets.UTF_8)));
		ProjectAdministratorServices.callProjectService(ProjectAdministratorServices.adminServiceInfo(storageLayer),
				"istanbul-tga-coverage-upload", EHttpMethod.POST, "", Map.of("version", new String[] { version },
						"partition", new String[] { "js" }, "message", new String[] { "coverage" }), null, parts);
	}

	/** The covered line of the generated file counts as covered, the uncovered one as uncovered in the original source. */
	@Test
	void mapsCoverageToOriginalSource() throws Exception {
		upload("1.0", REPORT);

		ExternalAnalysisImportSessionIndex sessions = storageLayer.openProjectStorageSystem("p")
				.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
		ExternalAnalysisSessionInfo session = sessions.getAllSessionInfos().getSecond(0);
		assertEquals(1000, session.getCommit().getTimestamp());
		LineCoverageInfo coverage = sessions.getImportInfos(session).get("src/app.ts")
				.filterByType(ExternalAnalysisImportInfoLineCoverage.class).get(0).getData();
		assertEquals(Set.of(1), coverage.getFullyCoveredLines());
		assertEquals(Set.of(3), coverage.getUncoveredLines());
	}

	/** An unknown version or a report that is no Istanbul report is refused. */
	@Test
	void refusesUnknownVersionAndBrokenReport() {
		assertThrows(BadRequestException.class, () -> upload("2.0", REPORT));
		assertThrows(BadRequestException.class, () -> upload("1.0", "[1, 2]"));
	}
}
