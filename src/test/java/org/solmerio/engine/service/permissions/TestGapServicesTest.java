package org.solmerio.engine.service.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoContainer;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.query.IssueCoverageSourceOptions;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodToTestsMappingUpdater;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;
import com.melnevo.service.testgap.IssueQueryTgaSummaryService;
import com.melnevo.service.testgap.IssueTgaSummaryService;
import com.melnevo.service.testgap.TestGapCsvDownloadService;
import com.melnevo.service.testgap.TgaCsvDownloadService;
import com.melnevo.service.testgap.TgaSummary;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Tests the test gap services as the program runs them (the services found in the service registry, the REST
 * resources initialized with the service info) over storage in memory: in {@code src/A.java} method a was changed at
 * 500 and tested at 700, method b was last changed at 50; in {@code src/B.java} method c was added at 600 for issue
 * ISSUE-1 and never tested; test T1 executed method a at 900. In this package to make the caller a project administrator.
 */
class TestGapServicesTest {

	/** The region of each method in its file. */
	private static final OffsetBasedRegion A = new OffsetBasedRegion(10, 21);

	/** The region of method b. */
	private static final OffsetBasedRegion B = new OffsetBasedRegion(23, 34);

	/** The storage layer in memory. */
	private final StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
			StorageCacheRegistry.createCacheProvider(new LocalMessageBroker()), new LocalMessageBroker());

	/** The service info of the administrator in project "p". */
	private ISolmeRioServiceInfo serviceInfo;

	/** Registers the caches and the services. */
	@BeforeAll
	static void registerServices() {
		ProjectAdministratorServices.registerCachesAndServices();
	}

	/** Returns a method info changed at the given time. */
	private static MethodInfo method(String name, long changed) {
		return new MethodInfo(name, changed, new CommitDescriptor("main", changed), new PairList<>(), Set.of());
	}

	/** Creates project "p" with the methods, their test times and the issue on branch "main" at 1000. */
	@BeforeEach
	void createProject() throws Exception {
		SchemaAwareStorageSystem project = ProjectAdministratorServices.createProjectOnMain(storageLayer);
		HistoryAccessOption at1000 = HistoryAccessOption.readTimestamp("main", 1000);
		MethodInfoIndex methods = project.openProjectIndex(MethodInfoIndex.class, at1000);
		methods.setValue("src/A.java", new MethodInfoContainer(Map.of(A, method("a()", 500), B, method("b()", 50))));
		methods.setValue("src/B.java", new MethodInfoContainer(Map.of(A, method("c()", 600))));
		PairList<MethodLastTestedIndex.AccessKey, Long> tested = new PairList<>();
		tested.add(new MethodLastTestedIndex.AccessKey("unit", "src/A.java", A), 700L);
		project.openProjectIndex(MethodLastTestedIndex.class, at1000).setLastTestedTimestamps(tested, 800);
		SetMap<PartitionAndTest, MethodId> run = new SetMap<>();
		run.add(new PartitionAndTest("unit", "-test-/T1"), MethodId.of(new MethodLocation("src/A.java", A)));
		MethodToTestsMappingUpdater updater = new MethodToTestsMappingUpdater();
		project.openProjectIndex(TestsToMethodsMapIndex.class, at1000).appendCoverageInfos(900, run, updater);
		project.openProjectIndex(MethodIssueIndex.class, at1000).updateMappings(List.of("ISSUE-1"), 600, List.of(),
				List.of(new MethodLocation("src/B.java", A)), Map.of());
		project.openProjectIndex(RepositoryCommitIssueMappingIndex.class, null)
				.addMapping(new CommitDescriptor("main", 600), List.of("ISSUE-1"));
		PairList<Long, MelnevoIssue> issues = new PairList<>();
		issues.add(100L, new MelnevoIssue("ISSUE-1", "Add c", null, null, null, 100, 100, "open", false, null,
				List.of(), List.of(), null));
		project.openProjectIndex(IssueHistoryIndex.class, null).store(issues);
		serviceInfo = ProjectAdministratorServices.adminServiceInfo(storageLayer);
	}

	/** Calls the project service with the id with a GET on the target with the parameters; returns the answer. */
	private String get(String id, String target, Map<String, String[]> parameters) throws Exception {
		return ProjectAdministratorServices.getText(serviceInfo, id, target, parameters).replaceAll("\\s", "");
	}

	/** The parameters of a request of partition "unit" from baseline 100 to the head of "main", with more pairs. */
	private static Map<String, String[]> parameters(String... more) {
		Map<String, String[]> parameters = new HashMap<>(Map.of("baseline", new String[] { "100" }, "end",
				new String[] { "main:HEAD" }, "partitions", new String[] { "unit" }));
		for (int i = 0; i < more.length; i += 2) {
			parameters.put(more[i], new String[] { more[i + 1] });
		}
		return parameters;
	}

	/**
	 * The treemap of a path counts the tested change, the unchanged method and the untested addition; for an issue
	 * only the method changed for the issue counts, for a test only the method it executed.
	 */
	@Test
	void treemapCountsStatesOfPathOrIssue() throws Exception {
		String path = get("tga-treemap", "src", parameters());
		assertTrue(path.contains("TESTED_CHURN\":1") && path.contains("UNCHANGED\":1")
				&& path.contains("UNTESTED_ADDITION\":1"), path);
		String issue = get("tga-treemap", "", parameters("issueId", "ISSUE-1"));
		assertTrue(issue.contains("UNTESTED_ADDITION\":1") && !issue.contains("TESTED_CHURN\":1"), issue);
		String test = get("tga-treemap", "-test-/T1", parameters("onlyExecutedMethods", "true"));
		assertTrue(test.contains("TESTED_CHURN\":1") && !test.contains("UNCHANGED\":1"), test);
	}

	/** The CSV names the state of each method of the path. */
	@Test
	void downloadsTestGapCsv() throws Exception {
		String csv = get("tga-csv", "src/B.java", parameters());
		assertTrue(csv.startsWith("UniformPath,MethodName,MethodRegion,TestState"), csv);
		assertTrue(csv.contains("src/B.java,c()") && csv.contains("Untestedaddition"), csv);
	}

	/**
	 * The older CSV service, which the registry does not hold under its id (the built one keeps it), writes each
	 * method of the path, or with an issue ID the methods changed for it, with a link to the method's last change.
	 */
	@Test
	void olderCsvServiceWritesRowsWithLinks() throws Exception {
		assertEquals(TgaCsvDownloadService.class,
				ServiceRegistry.getInstance().getService(ESolmeRioServiceScope.PROJECT, "tga-csv"));
		TestGapCsvDownloadService service = new TestGapCsvDownloadService();
		service.init(serviceInfo);
		String csv = new String(service.process(new HttpQuery(EHttpMethod.GET, "src", parameters("issueId", "ISSUE-1"),
				Map.of(), Map.of(), null, new PairList<>())).getPayload(), StandardCharsets.UTF_8);
		assertEquals("Uniform Path,Method Name,Method Region,Test State,File Name,Link\r\nsrc/B.java,c(),[10-21],"
				+ "Untested addition,B.java,<unconfigured baseUrl>/code.html#/p/src%2FB.java?t=main%3A600&offset=10\r\n",
				csv);
	}

	/**
	 * The issue query percentage and both summaries assess the issues the query selects; execution only is refused
	 * by the percentage service.
	 */
	@Test
	void summarizesIssuesOfQuery() throws Exception {
		String percentage = get("tga-issue-query-percentage", "", parameters("query", "status = 'open'"));
		assertTrue(percentage.contains("\"ISSUE-1\":{") && percentage.contains("\"numberOfTestGaps\":1"), percentage);
		assertThrows(BadRequestException.class, () -> get("tga-issue-query-percentage", "",
				parameters("query", "status = 'open'", "executionOnly", "true")));

		IssueCoverageSourceOptions options = new IssueCoverageSourceOptions(List.of(), List.of("unit"), false, true,
				null);
		IssueTgaSummaryService issueService = new IssueTgaSummaryService();
		issueService.init(serviceInfo);
		TgaSummary issueSummary = issueService.getIssueTgaSummary("ISSUE-1", options);
		assertEquals(1, issueSummary.getCount(ETestGapState.UNTESTED_ADDITION));
		assertEquals(1, issueSummary.getTotalCount());

		IssueQueryTgaSummaryService queryService = new IssueQueryTgaSummaryService();
		queryService.init(serviceInfo);
		assertEquals(1, queryService.getIssueTgaSummary("status = 'open'", options).getTotalCount());
		assertEquals(0, queryService.getIssueTgaSummary("status = 'closed'", options).getTotalCount());
	}
}
