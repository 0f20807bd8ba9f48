package org.solmerio.engine.service.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.issues.IssueQueryIndex;
import com.melnevo.index.precommit.PreCommitUploadStagingIndex;
import com.melnevo.index.reviews.ElementReviewCommit;
import com.melnevo.index.reviews.ElementReviewUploadIndex;
import com.melnevo.index.tests.TestQueryMetricIndex;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.issue.IssueMetricDescriptor;
import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.PayloadTooLargeException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Tests the project services of metrics (treemaps, LaTeX export), the repository log cutoff and the uploads of
 * pre-commit changes and element reviews, found in the service registry and called by the project administrator over
 * storage in memory: project "p" on branch "main" holds the files src/A.java (100 lines, MIT) and src/B.java (50
 * lines, GPL), commits at 100, 200 and 300, and the issue metrics team/open and team/closed over two open issues
 * and a closed one.
 */
class MetricAndUploadServicesTest {

	/** The message broker of the storage layer. */
	private final LocalMessageBroker broker = new LocalMessageBroker();

	/** The storage layer in memory. */
	private final StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
			StorageCacheRegistry.createCacheProvider(broker), broker);

	/** Registers the caches and the services. */
	@BeforeAll
	static void registerServices() {
		ProjectAdministratorServices.registerCachesAndServices();
	}

	/** Creates project "p" with its metrics and commits. */
	@BeforeEach
	void createProject() throws Exception {
		IndexSchema projectSchema = new IndexSchema();
		projectSchema.addEntry(PreCommitUploadStagingIndex.INDEX_NAME, new SchemaEntry(PreCommitUploadStagingIndex.class));
		SchemaAwareStorageSystem project = ProjectAdministratorServices.createAdministeredProject(storageLayer,
				projectSchema);
		CommitDescriptorIndex commits = project.openProjectIndex(CommitDescriptorIndex.class, null);
		commits.setDefaultBranchName("main");
		RepositoryLogIndex log = project.openProjectIndex(RepositoryLogIndex.class, null);
		for (long timestamp = 100; timestamp <= 300; timestamp += 100) {
			commits.addCommit(new ParentedCommitDescriptor(new CommitDescriptor("main", timestamp), List.of()));
			log.setEntry(new RepositoryLogEntry("r" + timestamp, new CommitDescriptor("main", timestamp), "m",
					"alice", 1, 0, 0, "git"));
		}
		HistoryAccessOption at300 = HistoryAccessOption.readTimestamp("main", 300);
		MetricDirectorySchema schema = new MetricDirectorySchema();
		for (String metric : List.of("Files", "Lines of Code", "Clone Coverage")) {
			schema.addEntry(new MetricDirectorySchemaEntry(metric, metric, MetricDirectorySchemaEntry.EAggregation.SUM,
					EMetricValueType.NUMERIC, EnumSet.noneOf(org.solmerio.engine.index.shared.EMetricProperty.class)));
		}
		project.openProjectIndex(MetricSchemaIndex.class, "metric-schema", at300).setPublicSchema(schema);
		MetricDirectoryEntry root = new MetricDirectoryEntry("", new Object[] { 2.0, 150.0, 0.25 });
		root.setChildMetrics("src", new Object[] { 2.0, 150.0, 0.25 });
		MetricDirectoryEntry src = new MetricDirectoryEntry("src", new Object[] { 2.0, 150.0, 0.25 });
		src.setChildMetrics("A.java", new Object[] { 1.0, 100.0, 0.5 });
		src.setChildMetrics("B.java", new Object[] { 1.0, 50.0, 0.0 });
		MetricDirectoryIndex directory = project.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir", at300);
		directory.setValue("", root);
		directory.setValue("src", src);
		IssueQueryIndex issueQueries = project.openProjectIndex(IssueQueryIndex.class, null);
		issueQueries.setValue("team/open", new StoredQueryDescriptor("team/open", "status = 'open'"));
		issueQueries.setValue("team/closed", new StoredQueryDescriptor("team/closed", "status = 'closed'"));
		PairList<Long, MelnevoIssue> issues = new PairList<>();
		for (String status : List.of("open", "open", "closed")) {
			issues.add(100L, new MelnevoIssue("I-" + issues.size(), "t", null, null, null, 100, 100, status, false,
					null, List.of(), List.of(), null));
		}
		project.openProjectIndex(IssueHistoryIndex.class, null).store(issues);
	}

	/** Calls the project service with the id, method, target, parameters and content; returns the answer. */
	private String call(String id, EHttpMethod method, String target, Map<String, String> parameters, String content)
			throws Exception {
		Map<String, String[]> parameterArrays = new HashMap<>();
		parameters.forEach((name, value) -> parameterArrays.put(name, new String[] { value }));
		return ProjectAdministratorServices.text(ProjectAdministratorServices.callProjectService(
				ProjectAdministratorServices.adminServiceInfo(storageLayer), id, method, target, parameterArrays, content,
				new PairList<>()));
	}

	/** Returns the answer of a GET as JSON. */
	private JsonNode getJson(String id, String target, Map<String, String> parameters) throws Exception {
		return new ObjectMapper().readTree(call(id, EHttpMethod.GET, target, parameters, null));
	}

	/**
	 * The metric treemap sizes the files by lines of code and the issue metrics by the issues their queries match,
	 * the code ownership treemap shows the files without authors, and the LaTeX export lists the tables in the
	 * requested language; an unknown table is a bad request.
	 */
	@Test
	void treemapsAndLatexTablesShowTheMetrics() throws Exception {
		JsonNode treemap = getJson("treemap", "", Map.of("area-metric", "1", "color-metric", "2"));
		JsonNode files = treemap.get("children").get(0).get("children");
		assertEquals(2, files.size());
		assertEquals(100.0, files.get(0).get("area").asDouble(), 0.001);

		JsonNode issueFolder = getJson("treemap", "-issues-", Map.of("area-metric", "0", "color-metric", "0"))
				.get("children").get(0);
		assertEquals(3.0, issueFolder.get("area").asDouble(), 0.001);
		assertEquals(2, issueFolder.get("children").size());

		JsonNode ownership = getJson("code-ownership-treemap", "", Map.of("area-metric", "1"));
		assertEquals(2, ownership.get("children").get(0).get("children").size());

		String latex = call("latex-table-single-export", EHttpMethod.GET, "", Map.of("tableTypes", "size,redundancy",
				"language", "german"), null);
		assertTrue(latex.contains("Metrik & Projekt \\\\\\\\"), latex);
		assertTrue(latex.contains("Lines of Code & 150 \\\\\\\\"), latex);
		assertTrue(latex.contains("Clone Coverage & 0.25"), latex);
		assertThrows(BadRequestException.class, () -> call("latex-table-single-export", EHttpMethod.GET, "",
				Map.of("tableTypes", "colors", "language", "english"), null));
	}

	/**
	 * The element metrics of a stored issue query count the issues its query matches, those of an issue folder sum
	 * its queries; a test query metric without query counts all tests (none here), and a spec item path that names
	 * no stored query is a bad request.
	 */
	@Test
	void elementMetricsOfStoredQueriesCountTheMatchingIssues() throws Exception {
		assertEquals(2.0, getJson("metrics", "-issues-/team/open", Map.of()).get("values").get(0).asDouble(), 0.001);
		JsonNode team = getJson("metrics", "-issues-/team", Map.of());
		assertEquals(3.0, team.get("values").get(0).asDouble(), 0.001, team.toString());
		storageLayer.openProjectStorageSystem("p").openProjectIndex(TestQueryMetricIndex.class, null).setValue("all",
				new IssueMetricDescriptor("-test-query-/all", ""));
		assertEquals(0.0, getJson("metrics", "-test-query-/all", Map.of()).get("values").get(0).asDouble(), 0.001);
		assertThrows(BadRequestException.class, () -> call("metrics", EHttpMethod.GET, "-spec-items-/none", Map.of(),
				null));
	}

	/** The log before a cutoff comes newest first, the log after it oldest first, limited to the maximal count. */
	@Test
	void repositoryLogCutoffReturnsOlderOrNewerEntries() throws Exception {
		JsonNode older = getJson("repository-log-cutoff", "", Map.of("t", "main:200"));
		assertEquals(List.of(200L, 100L), List.of(older.get(0).get("commit").get("timestamp").asLong(),
				older.get(1).get("commit").get("timestamp").asLong()));
		JsonNode newer = getJson("repository-log-cutoff", "", Map.of("t", "main:100", "newer", "true", "max", "1"));
		assertEquals(1, newer.size());
		assertEquals(200, newer.get(0).get("commit").get("timestamp").asLong());
	}

	/**
	 * A review upload is staged on the branch and schedules the change retriever; a pre-commit upload beyond the
	 * file limit is refused, a small one is staged on the user's pre-commit branch.
	 */
	@Test
	void uploadsAreStagedAndScheduled() throws Exception {
		assertEquals("success", call("element-review-upload", EHttpMethod.PUT, "src/A.java", Map.of(),
				"{\"reviewStatus\":\"ACCEPTED\"}"));
		ElementReviewCommit review = storageLayer.openProjectStorageSystem("p")
				.openProjectIndex(ElementReviewUploadIndex.class, HistoryAccessOption.readHead("main")).getCommitInfo();
		assertTrue(review.toString().startsWith("Review of src/A.java by admin"), review.toString());

		StringBuilder manyFiles = new StringBuilder("{\"uniformPathToContentMap\":{");
		for (int i = 0; i <= 1000; i++) {
			manyFiles.append(i == 0 ? "" : ",").append("\"src/F").append(i).append(".java\":\"class F {}\"");
		}
		String tooLarge = manyFiles.append("}}").toString();
		assertThrows(PayloadTooLargeException.class, () -> call("pre-commit", EHttpMethod.PUT, "main:300", Map.of(),
				tooLarge));
		assertEquals("__precommit__admin", call("pre-commit", EHttpMethod.PUT, "main:300", Map.of(),
				"{\"uniformPathToContentMap\":{\"src/A.java\":\"class A {}\"}}"));
		assertEquals(List.of("ElementReviewChangeRetriever", "PreCommitUploadChangeRetriever"),
				IndexUtils.openProgressIndex("p", storageLayer)
						.<String> createDistributedDurableList("externallyScheduledTriggers", broker).getAllAndClear());
	}
}
