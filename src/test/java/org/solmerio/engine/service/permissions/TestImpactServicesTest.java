package org.solmerio.engine.service.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoContainer;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodToTestsMappingUpdater;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Tests the test impact services as the service handler runs them (looked up by id, over storage in memory): the file
 * {@code src/A.java} has method a (changed after the baseline, covered by test T1) and method b (changed before,
 * covered by T2). In this package to make the caller a project administrator.
 */
class TestImpactServicesTest {

	/** The code of the file. */
	private static final String CODE = "class A {\n void a() {}\n void b() {}\n}\n";

	/** The location of method a. */
	private static final MethodLocation A = new MethodLocation("src/A.java", new OffsetBasedRegion(10, 21));

	/** The location of method b. */
	private static final MethodLocation B = new MethodLocation("src/A.java", new OffsetBasedRegion(23, 34));

	/** The storage layer in memory. */
	private final StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
			StorageCacheRegistry.createCacheProvider(new LocalMessageBroker()), new LocalMessageBroker());

	/** Registers the caches and the services. */
	@BeforeAll
	static void registerServices() {
		ProjectAdministratorServices.registerCachesAndServices();
	}

	/** Creates project "p" with the code, its methods and the tests' coverage on branch "main" at 1000. */
	@BeforeEach
	void createProject() throws Exception {
		SchemaAwareStorageSystem project = ProjectAdministratorServices.createProjectOnMain(storageLayer);
		HistoryAccessOption at1000 = HistoryAccessOption.readTimestamp("main", 1000);
		project.openProjectIndex(TokenElementIndex.class, "content", at1000).setValue("src/A.java",
				TokenElementInfo.createWithLocalPreprocessing("src/A.java", ELanguage.JAVA, CODE));
		CommitDescriptor commit = new CommitDescriptor("main", 500);
		project.openProjectIndex(MethodInfoIndex.class, at1000).setValue("src/A.java",
				new MethodInfoContainer(Map.of(A.getRegion(), new MethodInfo("a()", 500, commit, new PairList<>(), Set.of()),
						B.getRegion(), new MethodInfo("b()", 50, commit, new PairList<>(), Set.of()))));
		TestsToMethodsMapIndex coverage = project.openProjectIndex(TestsToMethodsMapIndex.class, at1000);
		SetMap<PartitionAndTest, MethodId> run = new SetMap<>();
		run.add(new PartitionAndTest("unit", "-test-/T1"), MethodId.of(A));
		run.add(new PartitionAndTest("unit", "-test-/T2"), MethodId.of(B));
		MethodToTestsMappingUpdater updater = new MethodToTestsMappingUpdater();
		coverage.appendCoverageInfos(900, run, updater);
		coverage.applyOperationsToMethodsToTestsMappings(updater);
	}

	/** Calls the project service with the id with a GET on the target with the parameters; returns the answer. */
	private String get(String id, String target, Map<String, String[]> parameters) throws Exception {
		return ProjectAdministratorServices.getText(ProjectAdministratorServices.adminServiceInfo(storageLayer), id,
				target, parameters);
	}

	/**
	 * The default strategy (additional coverage per time) puts the test covering the untested change first and the
	 * other test after it; an unknown strategy is refused.
	 */
	@Test
	void prioritizesImpactedTestsFirst() throws Exception {
		Map<String, String[]> parameters = Map.of("baseline", new String[] { "100" }, "end",
				new String[] { "main:HEAD" }, "partitions", new String[] { "unit" }, "includeNonImpacted",
				new String[] { "true" });
		String tests = get("test-impact", "", parameters);
		assertTrue(tests.indexOf("COVERS_CHANGES") >= 0 && tests.indexOf("T1") < tests.indexOf("T2"), tests);
		assertTrue(tests.contains("COVERS_OTHER"), tests);

		assertThrows(BadRequestException.class, () -> get("test-impact", "", Map.of("baseline",
				new String[] { "100" }, "end", new String[] { "main:HEAD" }, "prioritizationStrategy",
				new String[] { "best" })));
	}

	/** The tests covering a method are found by its offsets; without offsets the request is refused. */
	@Test
	void findsTestsCoveringMethod() throws Exception {
		assertEquals("{\"unit\":[\"-test-/T1\"]}", get("testwise-coverage", "src/A.java",
				Map.of("t", new String[] { "main:2000" }, "startOffset", new String[] { "10" }, "endOffset",
						new String[] { "21" })).replaceAll("\\s", ""));
		assertThrows(BadRequestException.class, () -> get("testwise-coverage", "src/A.java", Map.of()));
	}

	/** The covered methods of a file come with their line regions. */
	@Test
	void listsMethodsWithTestwiseCoverage() throws Exception {
		String methods = get("methods-with-testwise-coverage", "src/A.java", Map.of("t", new String[] { "main:2000" }))
				.replaceAll("\\s", "");
		assertTrue(methods.contains("\"name\":\"a()\"") && methods.contains("\"name\":\"b()\""), methods);
		assertTrue(methods.contains("\"start\":2") && methods.contains("\"start\":3"), methods);
	}

	/** A PUT whose test list names a test twice is refused as a bad request. */
	@Test
	void refusesTestListWithDuplicateTest() throws Exception {
		assertThrows(BadRequestException.class, () -> ProjectAdministratorServices.callProjectService(
				ProjectAdministratorServices.adminServiceInfo(storageLayer), "test-impact", EHttpMethod.PUT, "",
				Map.of("end", new String[] { "main:HEAD" }), "[{\"uniformPath\":\"T1\"},{\"uniformPath\":\"T1\"}]",
				new PairList<>()));
	}
}
