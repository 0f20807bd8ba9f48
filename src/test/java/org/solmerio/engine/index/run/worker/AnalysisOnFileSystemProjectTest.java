package org.solmerio.engine.index.run.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.servlet.http.Part;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.filesystem.FileSystemRepositoryConnectorDescriptor;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.progress.GlobalAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.run.scheduling.SchedulingData;
import org.solmerio.engine.index.license.HeldLicense;
import org.solmerio.engine.index.run.shutdown.ShutdownLock;
import org.solmerio.engine.index.run.shutdown.ShutdownManager;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.api.factory.ServiceProfilingFactory;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.handler.StaticServiceContext;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.PermissionUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.lib.commons.collections.PairList;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;
import com.melnevo.service.resource.TestCoveragePartitionService;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import java.nio.charset.StandardCharsets;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;

/**
 * Analyses a project with a Java and a C++ file: the project creator gives it the triggers of the check processor, for
 * the checks of its profile, and of the findings tracker, whose jobs run as the worker runs them on the files' content
 * (seeded as the content updater stores it: without a licence the file-system connector imports no file). Reports
 * are uploaded to a Git project that the project creator configures and the worker loop analyses behind the licence.
 */
class AnalysisOnFileSystemProjectTest {

	/** The project analysed. */
	private static final String PROJECT = "demo";

	/** The default branch of a project without repository connector. */
	private static final String BRANCH = "default";

	/** The user reading the findings, an administrator. */
	static final User ADMIN = new User("admin", "Ad", "Min", "admin@example.org", null);

	/** The Java file with an array compared by equals. */
	private static final String JAVA = "class A {\n\tboolean f(int[] a, int[] b) {\n\t\treturn a.equals(b);\n\t}\n}\n";

	/** The C++ file with a goto. */
	private static final String CPP = "void f() {\n\tgoto end;\n\tg();\nend:\n\treturn;\n}\n";

	/** Configures the file-system connector of the folder. */
	private static FileSystemRepositoryConnectorDescriptor connector(Path folder) throws ProjectConfigurationException {
		FileSystemRepositoryConnectorDescriptor connector = new FileSystemRepositoryConnectorDescriptor();
		connector.getOptionByName("Input directory").setValue(folder.toString());
		connector.getOptionByName("Repository identifier").setValue("fs");
		return connector;
	}

	/**
	 * A project created on a profile with two checks switched on (one red, one yellow) gets the triggers of the check
	 * processor, running just these, and of the findings tracker. Their jobs, run as the worker runs them, turn the
	 * files' content into findings, assessed as the profile sets their checks, that the findings service answers: a
	 * changed file gets new ones, a deleted one loses them, as the churn list of the commit tells. The content service
	 * answers the files.
	 */
	@Test
	void projectRunsChecksOfItsProfileOnContent(@TempDir Path temp) throws Exception {
		StorageLayer storageLayer = GitProjectChangeRetrievalTest.createStorageLayer();
		AnalysisProfile profile = new AnalysisProfile("profile", EnumSet.of(ELanguage.JAVA, ELanguage.CPP), Set.of());
		for (String[] check : List.of(new String[] { "Correctness", "Calling equals()/toString() on array", "YELLOW" },
				new String[] { "Bad practice", "Usage of goto", "RED" })) {
			QualityIndicator indicator = new QualityIndicator(check[0]);
			AnalysisGroup group = new AnalysisGroup(check[0]);
			group.setOptionValue(check[1], check[2]);
			indicator.addGroup(group);
			profile.addQualityIndicator(indicator);
		}
		storageLayer.openGlobalIndex(AnalysisProfileIndex.class).setValue("profile", profile);
		new ProjectCreator(storageLayer, new SpecificationLoader(), Optional.empty(),
				EInitializationReason.PROJECT_CREATION)
				.createProject(new ProjectConfiguration("Demo", PROJECT, "profile"), true, false);
		TriggerIndex triggers = storageLayer.openProjectStorageSystem(PROJECT).openProjectIndex(TriggerIndex.class,
				null);
		assertEquals(List.of("CheckProcessor", "ElementReviewChangeRetriever", "ExternalAnalysisResultsChangeRetriever",
				"ExternalAnalysisResultsPersister", "FindingsTracker", "MetricDirectoryUpdater",
				"PreCommitContentUpdater", "PreCommitUploadChangeRetriever", "TestsToMethodsMapUpdater"),
				triggers.getAllEntries().extractFirstList());
		assertEquals(Set.of(Map.of("identifier", "Calling equals()/toString() on array"),
				Map.of("identifier", "Usage of goto")), new HashSet<>(TriggerBuilder
						.parseDescription(triggers.getValue("CheckProcessor")).parameters.get("enabled-checks")));

		registerServicesAndAdmin(storageLayer);
		assertEquals(List.of("A.java: 3: YELLOW: Direct call of `equals()` on array is likely a bug.",
				"a.cpp: 2: RED: Statement `goto` should not be used"), analyse(storageLayer, temp, 1, JAVA, CPP));
		assertEquals(JAVA, query(storageLayer, PROJECT, "content", "A.java").get("text").asText());
		assertEquals(CPP, query(storageLayer, PROJECT, "content", "a.cpp").get("text").asText());
		assertEquals("[\"Files\", \"Lines of Code\", \"Findings\"], [2.0,13.0,2.0], {\"A.java\":[1.0,6.0,1.0],"
				+ "\"a.cpp\":[1.0,7.0,1.0]}, A.java,a.cpp", metrics(storageLayer, PROJECT));
		assertEquals(List.of("a.cpp: 2: RED: Statement `goto` should not be used"),
				analyse(storageLayer, temp, 2, "class A {\n}\n", CPP));
		JsonNode churn = query(storageLayer, PROJECT, "finding-churn-list/", BRANCH + ":2");
		assertEquals(List.of(0, 1), List.of(churn.get("addedFindings").size(), churn.get("removedFindings").size()));
		assertEquals(List.of("A.java: 3: YELLOW: Direct call of `equals()` on array is likely a bug."),
				analyse(storageLayer, temp, 3, JAVA, null));
		assertEquals("[\"Files\", \"Lines of Code\", \"Findings\"], [1.0,6.0,1.0], {\"A.java\":[1.0,6.0,1.0]}, A.java",
				metrics(storageLayer, PROJECT));
	}

	/**
	 * On a Git project created by the project creator and analysed by the worker loop (behind the licence), reports
	 * uploaded through the report upload service are integrated and persisted by the jobs that the worker loop runs:
	 * an Astrée alarm gives a finding on its line and LLVM coverage gives line coverage of its file, and so is an
	 * issue CSV, whose issues the issue services answer (a CSV of the wrong form fails its job); an SAP coverage
	 * report, whose format no parser reads, is refused. A testwise coverage's test shows with its result under its
	 * partition, listed with the coverage partitions; Code Inspector findings land on the ABAP file their report is
	 * named after, a report named after an unknown file adds nothing.
	 */
	@Test
	void uploadedReportsAreIntegrated(@TempDir File temp) throws Exception {
		HeldLicense.hold();
		try {
			File repository = RepositoryContentStoresTest.createRepository(temp,
					new String[] { "src/shape.cpp", CPP, "src/zprog.abap", "REPORT zprog.\n" });
			StorageLayer storageLayer = GitProjectChangeRetrievalTest.createStorageLayer();
			GitProjectChangeRetrievalTest.createProjectThroughProjectCreator(storageLayer, repository,
					EnumSet.of(ELanguage.CPP, ELanguage.ABAP));
			SchedulingData schedulingData = GitProjectChangeRetrievalTest.createSchedulingData(storageLayer);
			List<String> triggers = new ArrayList<>();
			GitProjectChangeRetrievalTest.runMinutes(schedulingData, storageLayer, triggers, 1, 2, 0);

			upload(storageLayer, "ASTREE", 1, "<report><file id=\"f1\" name=\"src/shape.cpp\"/><location id=\"l1\" "
					+ "o_file=\"f1\" o_start_line=\"2\"/><alarm_message location_id=\"l1\" type=\"t1\"><textline "
					+ "location_id=\"l1\">Division by zero</textline></alarm_message></report>");
			upload(storageLayer, "LLVM", 2, "{\"type\":\"llvm.coverage.json.export\",\"version\":\"2.0.1\",\"data\":[{"
					+ "\"files\":[{\"filename\":\"src/shape.cpp\",\"segments\":[[1,10,1,true,true,false],"
					+ "[3,1,0,false,false,false]]}]}]}");
			assertThrows(BadRequestException.class, () -> upload(storageLayer, "SAP_COVERAGE", 3, "x"));
			upload(storageLayer, "ISSUE_CSV", 4, "id,subject,assignee,author,description,created,updated,status,closed,"
					+ "url\nI-1,Crash,bob,ann,,1,2,open,false,http://tracker/I-1\nI-2,Typo,bob,ann,,1,,done,true,\n");
			upload(storageLayer, "ISSUE_CSV", 5, "id,subject\nI-3,Hang\n");
			upload(storageLayer, GitProjectChangeRetrievalTest.PROJECT, "TESTWISE_COVERAGE", "unit-tests", commit(6),
					uploadedFile("t.json", "{\"tests\": [{\"uniformPath\": \"ShapeTest/area\", "
							+ "\"result\": \"FAILURE\", "
							+ "\"paths\": [{\"path\": \"src\", \"files\": [{\"fileName\": \"shape.cpp\", "
							+ "\"coveredLines\": \"1-3\"}]}]}]}"));
			String findings = "[{\"startLine\": 1, \"findingTypeId\": \"CI1\", \"message\": \"Obsolete\"}]";
			upload(storageLayer, GitProjectChangeRetrievalTest.PROJECT, "SAP_CODE_INSPECTOR", "sci", commit(7),
					uploadedFile("src/zprog.sci", findings));
			upload(storageLayer, GitProjectChangeRetrievalTest.PROJECT, "SAP_CODE_INSPECTOR", "sci-unknown", commit(8),
					uploadedFile("src/unknown.sci", findings));
			GitProjectChangeRetrievalTest.runMinutes(schedulingData, storageLayer, triggers, 3, 12, 0);

			assertEquals(1, Collections.frequency(triggers,
					IntegrateImportedAnalysisResultsTrigger.class.getName() + " COMPLETED_WITH_ERROR"),
					triggers.toString());
			assertEquals("[\"I-1\",\"I-2\"]", query(storageLayer, GitProjectChangeRetrievalTest.PROJECT, "issues", "")
					.toString());
			List<String> answers = new ArrayList<>();
			for (JsonNode finding : query(storageLayer, GitProjectChangeRetrievalTest.PROJECT, "findings/", "",
					"recursive", "true")) {
				answers.add(finding.at("/location/uniformPath").asText() + ":" + finding.at("/location/rawStartLine")
						.asInt() + " " + finding.get("message").asText());
			}
			TestCoveragePartitionService coverage = new TestCoveragePartitionService();
			coverage.init(new StaticServiceContext(storageLayer, null, "/", ServerConfiguration.defaultConfiguration(),
					null).constructServiceInfo(GitProjectChangeRetrievalTest.PROJECT, ADMIN,
							new ServiceProfilingFactory().provide(), new RecordingLogger(), false));
			new ObjectMapper()
					.valueToTree(coverage.getTestCoveragePartitions(UniformPath.valueOf("src/shape.cpp"), null))
					.forEach(partition -> answers.add(partition.get("name").asText() + "@"
							+ (partition.get("lastUpload").asLong() - GitProjectChangeRetrievalTest.TIME)));
			assertEquals(List.of("src/shape.cpp:2 Division by zero", "src/zprog.abap:1 Obsolete", "LLVM@2",
					"unit-tests@6"), answers);
			assertEquals("[\"LLVM\",\"unit-tests\"]", query(storageLayer, null, "test-partitions", "")
					.at("/0/partitions").toString());
			assertEquals("FAILURE", query(storageLayer, GitProjectChangeRetrievalTest.PROJECT, "test-history",
					"-test-/ShapeTest/area", "t", commit(6), "partition", "unit-tests")
					.at("/testHistory/0/testExecution/result").asText());
		} finally {
			HeldLicense.release();
		}
	}

	/**
	 * A later upload to a partition that gives a file only coverage replaces the partition's findings of that file, so
	 * the finding of the earlier Astrée upload is gone.
	 */
	@Test
	void laterUploadWithoutFindingsRemovesFindings(@TempDir File temp) throws Exception {
		HeldLicense.hold();
		try {
			File repository = RepositoryContentStoresTest.createRepository(temp, new String[] { "src/shape.cpp", CPP });
			StorageLayer storageLayer = GitProjectChangeRetrievalTest.createStorageLayer();
			GitProjectChangeRetrievalTest.createProjectThroughProjectCreator(storageLayer, repository,
					EnumSet.of(ELanguage.CPP));
			SchedulingData schedulingData = GitProjectChangeRetrievalTest.createSchedulingData(storageLayer);
			List<String> triggers = new ArrayList<>();
			GitProjectChangeRetrievalTest.runMinutes(schedulingData, storageLayer, triggers, 1, 2, 0);

			String project = GitProjectChangeRetrievalTest.PROJECT;
			upload(storageLayer, project, "ASTREE", "ci", commit(1), new LazyMultiPartContent(
					("<report><file id=\"f1\" name=\"src/shape.cpp\"/><location id=\"l1\" o_file=\"f1\" "
							+ "o_start_line=\"2\"/><alarm_message location_id=\"l1\" type=\"t1\"><textline "
							+ "location_id=\"l1\">Division by zero</textline></alarm_message></report>")
							.getBytes(StandardCharsets.UTF_8)));
			GitProjectChangeRetrievalTest.runMinutes(schedulingData, storageLayer, triggers, 3, 5, 0);
			assertEquals(1, query(storageLayer, project, "findings/", "", "recursive", "true").size());

			upload(storageLayer, project, "LLVM", "ci", commit(2), new LazyMultiPartContent(
					("{\"type\":\"llvm.coverage.json.export\",\"version\":\"2.0.1\",\"data\":[{\"files\":[{"
							+ "\"filename\":\"src/shape.cpp\",\"segments\":[[1,10,1,true,true,false]]}]}]}")
							.getBytes(StandardCharsets.UTF_8)));
			GitProjectChangeRetrievalTest.runMinutes(schedulingData, storageLayer, triggers, 6, 8, 0);
			assertEquals(0, query(storageLayer, project, "findings/", "", "recursive", "true").size());
		} finally {
			HeldLicense.release();
		}
	}

	/** Returns the commit ("branch:timestamp") the given milliseconds after the Git project's first commit. */
	private static String commit(long offset) {
		return "main:" + (GitProjectChangeRetrievalTest.TIME + offset);
	}

	/** Uploads the report of the format to the partition of the format in the Git project at {@link #commit(long)}. */
	static void upload(StorageLayer storageLayer, String format, long offset, String report) throws Exception {
		upload(storageLayer, GitProjectChangeRetrievalTest.PROJECT, format, format, commit(offset),
				new LazyMultiPartContent(report.getBytes(StandardCharsets.UTF_8)));
	}

	/** Uploads the report of the format to the partition of the project at the commit ("branch:timestamp"). */
	static void upload(StorageLayer storageLayer, String project, String format, String partition, String commit,
			LazyMultiPartContent report) throws Exception {
		ISolmeRioService service = ServiceRegistry.getInstance()
				.getService(ESolmeRioServiceScope.PROJECT, "external-report").getDeclaredConstructor().newInstance();
		service.init(new StaticServiceContext(storageLayer, null, "/", ServerConfiguration.defaultConfiguration(), null)
				.constructServiceInfo(project, ADMIN, new ServiceProfilingFactory().provide(), new RecordingLogger(),
						false));
		service.process(new HttpQuery(EHttpMethod.POST, "", Map.of("format", new String[] { format }, "partition",
				new String[] { partition }, "message", new String[] { format }, "t", new String[] { commit }), Map.of(),
				Map.of(), null, PairList.from("report", report)));
	}

	/** Returns the content of an uploaded file of the name and text, as the multipart request hands it on. */
	static LazyMultiPartContent uploadedFile(String name, String text) throws Exception {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		Part part = (Part) Proxy.newProxyInstance(Part.class.getClassLoader(), new Class<?>[] { Part.class },
				(proxy, method, arguments) -> switch (method.getName()) {
				case "getSubmittedFileName" -> name;
				case "getInputStream" -> new ByteArrayInputStream(bytes);
				case "getSize" -> (long) bytes.length;
				default -> null;
				});
		Constructor<LazyMultiPartContent> constructor = LazyMultiPartContent.class.getDeclaredConstructor(Part.class);
		constructor.setAccessible(true);
		return constructor.newInstance(part);
	}

	/** Registers the services and makes {@link #ADMIN} an administrator. */
	static void registerServicesAndAdmin(StorageLayer storageLayer) throws Exception {
		ServiceRegistry.getInstance().findAndRegisterServices();
		UserGroup admins = new UserGroup("Administrators");
		ADMIN.addGroup(admins);
		storageLayer.openGlobalIndex(UserGroupIndex.class).setGroup(admins);
		PermissionUtils.assignAdminPermissions(admins, storageLayer.openGlobalIndex(PermissionIndex.class));
	}

	/**
	 * Stores the files' content (as the content updater stores it) in the commit of the job id on the project's default
	 * branch (a null C++ text deletes the C++ file), runs the jobs of the check processor on the content delta and of
	 * the findings tracker on the findings delta, and returns the findings the findings service answers.
	 */
	private static List<String> analyse(StorageLayer storageLayer, Path temp, long jobId, String javaText,
			String cppText) throws Exception {
		SchemaAwareStorageSystem project = storageLayer.openProjectStorageSystem(PROJECT);
		TokenElementIndex content = project.openProjectIndex(TokenElementIndex.class, TokenElementIndex.INDEX_NAME,
				HistoryAccessOption.readHeadWriteTimestamp(BRANCH, jobId));
		content.setValue("A.java", TokenElementInfo.createWithLocalPreprocessing("A.java", ELanguage.JAVA, javaText));
		KeyDelta delta = KeyDelta.fromStrings(List.of("A.java"), List.of("a.cpp"));
		if (cppText == null) {
			content.removeValue("a.cpp");
		} else {
			content.setValue("a.cpp", TokenElementInfo.createWithLocalPreprocessing("a.cpp", ELanguage.CPP, cppText));
			delta = KeyDelta.fromStrings(List.of("A.java", "a.cpp"), List.of());
		}
		storageLayer.openGlobalIndex(DeltaIndex.class).putDeltas(PairList.from(jobId, delta));
		CommitDescriptor commit = new CommitDescriptor(BRANCH, jobId);
		project.openProjectIndex(CommitDescriptorIndex.class, null).addCommit(new ParentedCommitDescriptor(commit,
				jobId == 1 ? List.of() : List.of(new CommitDescriptor(BRANCH, jobId - 1))));

		JobExecutionResult checks = runJob(storageLayer, temp, new ScheduledJob(jobId, new JobDescriptor(PROJECT,
				ETriggerType.BLOCK, "CheckProcessor", commit, true, "test"), null,
				new Pair<>(TokenElementIndex.INDEX_NAME, jobId)));
		assertEquals(JobExecutionResult.EJobResult.COMPLETED_SUCCESSFULLY, checks.getResult());
		JobExecutionResult tracker = runJob(storageLayer, temp, new ScheduledJob(jobId, new JobDescriptor(PROJECT,
				ETriggerType.BLOCK, "FindingsTracker", commit, true, "test"), null, new Pair<>(FindingsIndex.INDEX_NAME,
						getOutputDelta(checks, FindingsIndex.INDEX_NAME))));
		assertEquals(JobExecutionResult.EJobResult.COMPLETED_SUCCESSFULLY, tracker.getResult());
		for (Pair<String, Long> input : List.of(new Pair<>(TokenElementIndex.INDEX_NAME, jobId),
				new Pair<>(MetricsIndex.INDEX_NAME, getOutputDelta(tracker, MetricsIndex.INDEX_NAME)))) {
			assertEquals(JobExecutionResult.EJobResult.COMPLETED_SUCCESSFULLY, runJob(storageLayer, temp,
					new ScheduledJob(jobId, new JobDescriptor(PROJECT, ETriggerType.BLOCK, "MetricDirectoryUpdater",
							commit, true, "test"), null, input)).getResult());
		}

		List<String> findings = new ArrayList<>();
		for (JsonNode finding : query(storageLayer, PROJECT, "findings/", "", "recursive", "true")) {
			findings.add(finding.at("/location/uniformPath").asText() + ": " + finding.at("/location/rawStartLine")
					.asInt() + ": " + finding.get("assessment").asText() + ": " + finding.get("message").asText());
		}
		return findings;
	}

	/**
	 * Returns the metric names of the project's schema, the root's metric values and those of its children (as the
	 * metrics service answers them) and the root's children (as the directory service answers them).
	 */
	static String metrics(StorageLayer storageLayer, String project) throws Exception {
		JsonNode root = query(storageLayer, project, "metrics", "");
		JsonNode children = query(storageLayer, project, "dir", "").get("children");
		return query(storageLayer, project, "metric-schema", "").get("entries").findValues("name") + ", "
				+ root.get("values") + ", " + root.get("childMetrics") + ", "
				+ String.join(",", (Iterable<String>) children::fieldNames);
	}

	/** Returns the id of the job's output delta of the store. */
	private static Long getOutputDelta(JobExecutionResult result, String store) {
		return result.getOutputDeltas().getSecond(result.getOutputDeltas().extractFirstList().indexOf(store));
	}

	/**
	 * Answers the GET query of the project service (or else the global one; the global one without project) with the
	 * target and parameters (name, value, ...) as JSON.
	 */
	static JsonNode query(StorageLayer storageLayer, String project, String serviceId, String target,
			String... parameters) throws Exception {
		return query(storageLayer, project, EHttpMethod.GET, null, serviceId, target, parameters);
	}

	/**
	 * Answers the query of the method with the content (may be null), as
	 * {@link #query(StorageLayer, String, String, String, String...)}.
	 */
	static JsonNode query(StorageLayer storageLayer, String project, EHttpMethod method, String content,
			String serviceId, String target, String... parameters) throws Exception {
		ServiceRegistry registry = ServiceRegistry.getInstance();
		Class<? extends ISolmeRioService> type = null;
		if (project != null) {
			type = registry.getService(ESolmeRioServiceScope.PROJECT, serviceId);
		}
		if (type == null) {
			type = registry.getService(ESolmeRioServiceScope.GLOBAL, serviceId);
		}
		ISolmeRioService service = type.getDeclaredConstructor().newInstance();
		service.init(new StaticServiceContext(storageLayer, null, "/", ServerConfiguration.defaultConfiguration(), null)
				.constructServiceInfo(project, ADMIN, new ServiceProfilingFactory().provide(), new RecordingLogger(),
						false));
		Map<String, String[]> parameterMap = new HashMap<>();
		for (int i = 0; i < parameters.length; i += 2) {
			parameterMap.put(parameters[i], new String[] { parameters[i + 1] });
		}
		return new ObjectMapper().readTree(service.process(new HttpQuery(method, target, parameterMap,
				Map.of(), Map.of(), content, new PairList<>())).getPayload());
	}

	/** Runs the job as the worker thread does. */
	private static JobExecutionResult runJob(StorageLayer storageLayer, Path temp, ScheduledJob job) throws Exception {
		ShutdownLock lock = ShutdownManager.getInstance().obtainShutdownLock();
		JobExecutionResult result = new WorkerJobExecutor("w", new InstanceConfiguration(), storageLayer,
				storageLayer.openGlobalIndex(DeltaIndex.class), new SpecificationLoader(), new LocalLockProvider(),
				new File(temp.toFile(), "tmp"), lock,
				storageLayer.openGlobalIndex(GlobalAnalysisProgressIndex.class)
						.createDistributedDurableIdGenerator("t")).executeJob(job);
		lock.exitNoShutdownRegion();
		return result;
	}

	/**
	 * The connector configures its change retriever and content updater, whose jobs run (without a licence the
	 * connection includes no file); it needs its input directory and an existing folder.
	 */
	@Test
	void connectorJobsRunAndMissingInputDirectoryIsRejected(@TempDir Path temp) throws Exception {
		Files.writeString(temp.resolve("A.java"), JAVA);
		StorageLayer storageLayer = GitProjectChangeRetrievalTest.createStorageLayer();
		ProjectCreationProxy proxy = new ProjectCreationProxy(PROJECT, EnumSet.of(ELanguage.JAVA));
		connector(temp).configureProject(proxy);
		proxy.checkConsistency(new SpecificationLoader(), storageLayer.openGlobalStorageSystem());
		proxy.createProject(storageLayer, false);
		for (String trigger : List.of("FileSystemChangeRetriever", "FileSystemContentUpdater")) {
			assertEquals(JobExecutionResult.EJobResult.COMPLETED_SUCCESSFULLY, runJob(storageLayer, temp,
					new ScheduledJob(0, new JobDescriptor(PROJECT, ETriggerType.BLOCK, trigger, null, true, "test")))
					.getResult());
		}

		FileSystemRepositoryConnectorDescriptor connector = connector(temp.resolve("missing"));
		assertThrows(ConnectorValidationException.class, connector::validate);
		connector.getOptionByName("Input directory").setValue("");
		assertThrows(ProjectConfigurationException.class,
				() -> connector.configureProject(new ProjectCreationProxy(PROJECT, EnumSet.of(ELanguage.JAVA))));
	}

	/**
	 * Under a licence, two change retrievals with the file changed in between, then the content updater's job of each
	 * commit: each commit gets the content the file had at that commit.
	 */
	@Test
	void contentOfEachCommitIsKept(@TempDir Path temp) throws Exception {
		HeldLicense.hold();
		try {
			Path folder = Files.createDirectory(temp.resolve("input"));
			Files.writeString(folder.resolve("A.java"), JAVA);
			StorageLayer storageLayer = GitProjectChangeRetrievalTest.createStorageLayer();
			ObjectMapper mapper = new ObjectMapper();
			ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_OPTION_CATEGORY,
					FileSystemAccessOption.OPTION_NAME, null, mapper.readValue(mapper.writeValueAsString(
							Map.of("accessibleFilepaths", folder.toString())), FileSystemAccessOption.class),
					storageLayer.openGlobalIndex(ServerOptionIndex.class));
			ProjectCreationProxy proxy = new ProjectCreationProxy(PROJECT, EnumSet.of(ELanguage.JAVA));
			connector(folder).configureProject(proxy);
			proxy.checkConsistency(new SpecificationLoader(), storageLayer.openGlobalStorageSystem());
			proxy.createProject(storageLayer, false);
			for (String text : List.of(JAVA, "class A {\n}\n")) {
				Files.writeString(folder.resolve("A.java"), text);
				Files.setLastModifiedTime(folder.resolve("A.java"), FileTime.fromMillis(text.length()));
				Thread.sleep(2);
				assertEquals(JobExecutionResult.EJobResult.COMPLETED_SUCCESSFULLY, runJob(storageLayer, temp,
						new ScheduledJob(0, new JobDescriptor(PROJECT, ETriggerType.BLOCK, "FileSystemChangeRetriever",
								null, true, "test"))).getResult());
			}
			SchemaAwareStorageSystem project = storageLayer.openProjectStorageSystem(PROJECT);
			List<CommitDescriptor> commits = new ArrayList<>();
			project.openProjectIndex(CommitTreeIndex.class, connector(folder).getCommitTreeName(), null).loadTree()
					.getAllNodes().forEach(node -> commits.add(node.getAdjustedCommitDescriptor()));
			commits.sort(Comparator.comparingLong(CommitDescriptor::getTimestamp));
			List<String> texts = new ArrayList<>();
			for (CommitDescriptor commit : commits) {
				assertEquals(JobExecutionResult.EJobResult.COMPLETED_SUCCESSFULLY, runJob(storageLayer, temp,
						new ScheduledJob(0, new JobDescriptor(PROJECT, ETriggerType.BLOCK, "FileSystemContentUpdater",
								commit, true, "test"))).getResult());
				texts.add(project.openProjectIndex(TokenElementIndex.class, TokenElementIndex.INDEX_NAME,
						HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()))
						.getValue("A.java").getText());
			}
			assertEquals(List.of(JAVA, "class A {\n}\n"), texts);
		} finally {
			HeldLicense.release();
		}
	}
}
