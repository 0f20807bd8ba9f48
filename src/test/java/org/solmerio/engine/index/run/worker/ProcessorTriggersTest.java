package org.solmerio.engine.index.run.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.license.HeldLicense;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.filesystem.FileSystemRepositoryConnectorDescriptor;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ReportContentIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.progress.GlobalAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.run.shutdown.ShutdownLock;
import org.solmerio.engine.index.run.shutdown.ShutdownManager;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.api.factory.ServiceProfilingFactory;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.handler.StaticServiceContext;
import org.solmerio.engine.service.permissions.PermissionCache;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.PermissionUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ParseLogErrorsComparisonContributor;
import com.melnevo.index.code_ownership.CodeOwnershipIndex;
import com.melnevo.index.report.ParsedReportIndex;
import com.melnevo.index.testimpact.TestLinksIndex;
import com.melnevo.index.tests.extractor.TestPathLookupIndex;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Creates projects through the project creator on profiles that switch on the analyses of the processors, and runs the
 * processors' jobs as the worker runs them on the project's input (seeded as its producer stores it); their results
 * are read through the services that read them.
 */
class ProcessorTriggersTest {

	/** The project analysed. */
	private static final String PROJECT = "p";

	/** The branch of the commits. */
	private static final String BRANCH = "default";

	/** The user reading the results, an administrator. */
	private static final User ADMIN = new User("admin", "Ad", "Min", "admin@example.org", null);

	/** The storage of the test. */
	private StorageLayer storageLayer;

	/** The working directory of the jobs. */
	@TempDir
	Path temp;

	/** Creates the storage with an administrator. */
	@BeforeEach
	void createStorage() throws Exception {
		EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.createKey("test"));
		StorageCacheRegistry.registerGlobalCacheFactory(ProjectIndex.AliasCache::new);
		StorageCacheRegistry.registerGlobalCacheFactory(PermissionCache::new);
		LocalMessageBroker broker = new LocalMessageBroker();
		storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		storageLayer.saveGlobalIndexSchema(GlobalSchemaRegistry.getInstance().getSchema());
		ServiceRegistry.getInstance().findAndRegisterServices();
		UserGroup admins = new UserGroup("Administrators");
		ADMIN.addGroup(admins);
		storageLayer.openGlobalIndex(UserGroupIndex.class).setGroup(admins);
		PermissionUtils.assignAdminPermissions(admins, storageLayer.openGlobalIndex(PermissionIndex.class));
	}

	/**
	 * Creates the project on a profile of the languages and tools that switches on the analyses of the given names,
	 * and returns the names of its triggers.
	 */
	private List<String> createProject(Set<ELanguage> languages, Set<EAnalysisTool> tools, String... analyses)
			throws Exception {
		storageLayer.openGlobalIndex(AnalysisProfileIndex.class).setValue("profile", profile(languages, tools, analyses));
		new ProjectCreator(storageLayer, new SpecificationLoader(), Optional.empty(),
				EInitializationReason.PROJECT_CREATION).createProject(new ProjectConfiguration("P", PROJECT, "profile"),
						true, false);
		return project().openProjectIndex(TriggerIndex.class, null).getAllEntries().extractFirstList();
	}

	/** Returns the profile "profile" of the languages and tools switching on the analyses (by group name). */
	static AnalysisProfile profile(Set<ELanguage> languages, Set<EAnalysisTool> tools, String... analyses) {
		AnalysisProfile profile = new AnalysisProfile("profile", languages, tools);
		for (String analysis : analyses) {
			QualityIndicator indicator = new QualityIndicator(analysis);
			AnalysisGroup group = new AnalysisGroup(analysis);
			group.setOptionValue(analysis, "true");
			indicator.addGroup(group);
			profile.addQualityIndicator(indicator);
		}
		return profile;
	}

	/** Returns the project's storage. */
	private SchemaAwareStorageSystem project() throws Exception {
		return storageLayer.openProjectStorageSystem(PROJECT);
	}

	/** Stores the files (path, language, text) as the content updater does in the commit, returning their delta. */
	private KeyDelta storeContent(long commit, Object... pathsLanguagesAndTexts) throws Exception {
		TokenElementIndex content = project().openProjectIndex(TokenElementIndex.class, TokenElementIndex.INDEX_NAME,
				HistoryAccessOption.readHeadWriteTimestamp(BRANCH, commit));
		List<String> paths = new ArrayList<>();
		for (int i = 0; i < pathsLanguagesAndTexts.length; i += 3) {
			String path = (String) pathsLanguagesAndTexts[i];
			content.setValue(path, TokenElementInfo.createWithLocalPreprocessing(path,
					(ELanguage) pathsLanguagesAndTexts[i + 1], (String) pathsLanguagesAndTexts[i + 2]));
			paths.add(path);
		}
		return KeyDelta.fromStrings(paths, List.of());
	}

	/** Runs the project's trigger as the worker does in the commit, on the delta of the store, which must succeed. */
	private JobExecutionResult runJob(String trigger, long commit, String store, KeyDelta delta) throws Exception {
		return runJob(trigger, commit, store, delta, JobExecutionResult.EJobResult.COMPLETED_SUCCESSFULLY);
	}

	/** Runs the project's trigger as the worker does in the commit, on the delta of the store, with the result. */
	private JobExecutionResult runJob(String trigger, long commit, String store, KeyDelta delta,
			JobExecutionResult.EJobResult expectedResult) throws Exception {
		long deltaId = 1000 + commit;
		storageLayer.openGlobalIndex(DeltaIndex.class).putDeltas(PairList.from(deltaId, delta));
		CommitDescriptor commitDescriptor = new CommitDescriptor(BRANCH, commit);
		project().openProjectIndex(CommitDescriptorIndex.class, null)
				.addCommit(new ParentedCommitDescriptor(commitDescriptor, List.of()));
		ShutdownLock lock = ShutdownManager.getInstance().obtainShutdownLock();
		JobExecutionResult result = createExecutor(lock).executeJob(new ScheduledJob(commit, new JobDescriptor(PROJECT,
				ETriggerType.BLOCK, trigger, commitDescriptor, true, "test"), null, new Pair<>(store, deltaId)));
		lock.exitNoShutdownRegion();
		assertEquals(expectedResult, result.getResult());
		return result;
	}

	/** Creates the worker's job executor holding the lock. */
	private WorkerJobExecutor createExecutor(ShutdownLock lock) throws Exception {
		return new WorkerJobExecutor("w", new InstanceConfiguration(), storageLayer,
				storageLayer.openGlobalIndex(DeltaIndex.class), new SpecificationLoader(), new LocalLockProvider(),
				new File(temp.toFile(), "tmp"), lock,
				storageLayer.openGlobalIndex(GlobalAnalysisProgressIndex.class).createDistributedDurableIdGenerator("t"));
	}

	/** Returns the answer of the service of the scope and id to a GET of the target with the parameters. */
	private JsonNode callService(ESolmeRioServiceScope scope, String id, String target, Map<String, String[]> parameters)
			throws Exception {
		ISolmeRioService service = ServiceRegistry.getInstance().getService(scope, id).getDeclaredConstructor()
				.newInstance();
		service.init(new StaticServiceContext(storageLayer, null, "/", ServerConfiguration.defaultConfiguration(), null)
				.constructServiceInfo(scope == ESolmeRioServiceScope.PROJECT ? PROJECT : null, ADMIN,
						new ServiceProfilingFactory().provide(), new RecordingLogger(), false));
		return new ObjectMapper().readTree(service.process(new HttpQuery(EHttpMethod.GET, target, parameters, Map.of(),
				Map.of(), null, new PairList<>())).getPayload());
	}

	/**
	 * A profile switching on the parse log gets the synchronizer's trigger; its job logs the incompletely parsed file,
	 * which the parse log overview and the instance comparison's parse log contribution show.
	 */
	@Test
	void parseLogOfContent() throws Exception {
		assertTrue(createProject(EnumSet.of(ELanguage.JAVA), Set.of(), "Parse Log").contains("ParseLogSynchronizer"));
		runJob("ParseLogSynchronizer", 1, TokenElementIndex.INDEX_NAME,
				storeContent(1, "B.java", ELanguage.JAVA, "class B {\nvoid m() {\n"));
		assertTrue(callService(ESolmeRioServiceScope.GLOBAL, "parse-log-overview", "", Map.of()).get(0).get("hasEntries")
				.asBoolean());
		assertEquals(Map.of("B.java", "1"), new ParseLogErrorsComparisonContributor(storageLayer, PROJECT, PROJECT, 2)
				.createComparisonInput().getValues());
	}

	/** Every project gets the store of architecture uploads: without uploads, a commit's upload info is null. */
	@Test
	void architectureUploadInfoWithoutUploads() throws Exception {
		createProject(EnumSet.of(ELanguage.JAVA), Set.of());
		assertTrue(callService(ESolmeRioServiceScope.PROJECT, "architecture-commit-upload-info", BRANCH + ":1", Map.of())
				.isNull());
	}

	/** A profile switching on the rating gets the synchronizer's trigger; its job rates the file by its content. */
	@Test
	void ratingOfContent() throws Exception {
		assertTrue(createProject(EnumSet.of(ELanguage.JAVA), Set.of(), "Rating").contains("SolmeRioRatingSynchronizer"));
		runJob("SolmeRioRatingSynchronizer", 1, TokenElementIndex.INDEX_NAME,
				storeContent(1, "A.java", ELanguage.JAVA, "// @rating: GREEN\nclass A {\n}"));
		assertEquals(3, ((Assessment) project().openProjectIndex(MetricsIndex.class, MetricsIndex.INDEX_NAME,
				HistoryAccessOption.readHead(BRANCH)).getValue("A.java", "rating"))
				.getColorFrequency(ETrafficLightColor.GREEN));
	}

	/**
	 * A PHP profile switching on the naming conventions gets the analyzer's trigger; its job marks the method name not
	 * in camel case, which the findings service shows once the findings tracker has run.
	 */
	@Test
	void phpNamingConventions() throws Exception {
		assertTrue(createProject(EnumSet.of(ELanguage.PHP), Set.of(), "PHP Naming Conventions")
				.contains("PhpNamingConventionAnalyzer"));
		JobExecutionResult result = runJob("PhpNamingConventionAnalyzer", 1, TokenElementIndex.INDEX_NAME,
				storeContent(1, "a.php", ELanguage.PHP, "<?php\nfunction Bad_Name() {\n}\nfunction good() {\n}\n"));
		assertEquals(List.of("a.php: The name 'Bad_Name' does not match the naming convention '[a-z][a-zA-Z0-9]*'"),
				trackAndReadFindings(result));
	}

	/**
	 * A profile with the tool TSLint gets the synchronizer's trigger; its job runs TSLint (installed from npm) on the
	 * TypeScript file, whose finding the findings service shows once the findings tracker has run.
	 */
	@Test
	void tslintFindings() throws Exception {
		assertTrue(createProject(EnumSet.of(ELanguage.JAVASCRIPT), Set.of(EAnalysisTool.TSLINT), "TSLint")
				.contains("TSLintFindingsSynchronizer"));
		project().openProjectIndex(PathLookupIndex.class, PathLookupIndex.INDEX_NAME,
				HistoryAccessOption.readHeadWriteTimestamp(BRANCH, 1L)).addPaths(List.of("src/a.ts"));
		JobExecutionResult result = runJob("TSLintFindingsSynchronizer", 1, TokenElementIndex.INDEX_NAME,
				storeContent(1, "src/a.ts", ELanguage.JAVASCRIPT, "var a = 1;\n"));
		assertTrue(trackAndReadFindings(result)
				.contains("src/a.ts: Forbidden 'var' keyword, use 'let' or 'const' instead"));
	}

	/** Runs the findings tracker on the findings written by the job and returns the findings the service shows. */
	private List<String> trackAndReadFindings(JobExecutionResult result) throws Exception {
		PairList<String, Long> outputs = result.getOutputDeltas();
		Long findingsDelta = outputs.getSecond(outputs.extractFirstList().indexOf(FindingsIndex.INDEX_NAME));
		ShutdownLock lock = ShutdownManager.getInstance().obtainShutdownLock();
		CommitDescriptor commit = new CommitDescriptor(BRANCH, 1);
		assertEquals(JobExecutionResult.EJobResult.COMPLETED_SUCCESSFULLY, createExecutor(lock).executeJob(
				new ScheduledJob(1, new JobDescriptor(PROJECT, ETriggerType.BLOCK, "FindingsTracker", commit, true,
						"test"), null, new Pair<>(FindingsIndex.INDEX_NAME, findingsDelta))).getResult());
		lock.exitNoShutdownRegion();
		List<String> findings = new ArrayList<>();
		for (JsonNode finding : callService(ESolmeRioServiceScope.PROJECT, "findings/", "",
				Map.of("recursive", new String[] { "true" }))) {
			findings.add(finding.at("/location/uniformPath").asText() + ": " + finding.get("message").asText());
		}
		return findings;
	}

	/**
	 * A profile switching on the external reports gets the integrator's trigger; its job parses the uploaded testwise
	 * coverage report into the test's execution, located by the source path given with it.
	 */
	@Test
	void reportIntegration() throws Exception {
		assertTrue(createProject(EnumSet.of(ELanguage.JAVA), Set.of(), "External Reports")
				.contains("AnalysisReportIntegrator"));
		project().openProjectIndex(ReportContentIndex.class, HistoryAccessOption.readHeadWriteTimestamp(BRANCH, 1L))
				.setValue("r.json", new ReportContentIndex.ReportContent(EReportFormat.TESTWISE_COVERAGE,
						"{\"tests\": [{\"uniformPath\": \"FooTest/run\", \"sourcePath\": \"test/FooTest.java\","
								+ " \"result\": \"PASSED\"}]}", "unit", 1));
		runJob("AnalysisReportIntegrator", 1, ReportContentIndex.INDEX_NAME,
				KeyDelta.fromStrings(List.of("r.json"), List.of()));
		TestExecution execution = project().openProjectIndex(ParsedReportIndex.class, HistoryAccessOption.readHead(BRANCH))
				.getValue("r.json").filterByType(ExternalAnalysisImportInfoTestExecution.class).get(0).getData();
		assertEquals(List.of("test/FooTest.java"), execution.getTestLocations());
	}

	/**
	 * A profile switching on the test executions gets the triggers of both synchronizers; their jobs store the
	 * execution's metrics and content, and link it to the implementation at its location among two candidates.
	 */
	@Test
	void testExecutionsAndLinks() throws Exception {
		assertTrue(createProject(EnumSet.of(ELanguage.JAVA), Set.of(), "Test Executions")
				.containsAll(List.of("TestMetricsAndContentSynchronizer", "TestLinksSynchronizer")));
		TestExecutionIndex executions = project().openProjectIndex(TestExecutionIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(BRANCH, 1L));
		executions.setTestExecutions(PairList.from("-test-/FooTest/run", new TestExecutionWithPartition(
				TestExecution.Builder.fromPathAndName("FooTest", "run").setResult(ETestExecutionResult.PASSED)
						.setTestLocations(List.of("b/**")).build(), "unit", 1, 0)));
		project().openProjectIndex(TestPathLookupIndex.class, HistoryAccessOption.readHeadWriteTimestamp(BRANCH, 1L))
				.addPaths(List.of("a/FooTest/run", "b/FooTest/run"));
		KeyDelta delta = KeyDelta.fromStrings(
				List.of("unit" + PartitionIndexBase.PARTITION_SEPARATOR + "-test-/FooTest/run"), List.of());
		runJob("TestMetricsAndContentSynchronizer", 1, TestExecutionIndex.INDEX_NAME, delta);
		runJob("TestLinksSynchronizer", 1, TestExecutionIndex.INDEX_NAME, delta);
		assertEquals("-test-/FooTest/run", callService(ESolmeRioServiceScope.PROJECT, "content", "-test-/FooTest/run",
				Map.of()).get("uniformPath").asText());
		assertEquals("b/FooTest/run", project().openProjectIndex(TestLinksIndex.class, HistoryAccessOption.readHead(BRANCH))
				.getValue("-test-/FooTest/run").getTestImplementation());
	}

	/**
	 * A project with a repository connector gets the code ownership synchronizer's trigger; its job makes the author
	 * of the commit's log entry the owner of the file the commit adds.
	 */
	@Test
	void codeOwnershipOfRepositoryLog() throws Exception {
		ProjectCreationProxy proxy = new ProjectCreationProxy(PROJECT, EnumSet.of(ELanguage.JAVA));
		FileSystemRepositoryConnectorDescriptor connector = new FileSystemRepositoryConnectorDescriptor();
		connector.getOptionByName("Input directory").setValue(temp.toString());
		connector.getOptionByName("Repository identifier").setValue("fs");
		connector.configureProject(proxy);
		proxy.checkConsistency(new SpecificationLoader(), storageLayer.openGlobalStorageSystem());
		proxy.createProject(storageLayer, false);
		CommitDescriptor commit = new CommitDescriptor(BRANCH, 1);
		project().openProjectIndex(RepositoryLogIndex.class, null)
				.setEntry(new RepositoryLogEntry("r1", commit, "Add A", "alice", 1, 0, 0, "fs"));
		project().openProjectIndex(RepositoryLogFileIndex.class, null)
				.setEntries(List.of(new RepositoryLogFileEntry(commit, "A.java", false)));
		project().openProjectIndex(ElementHistoryIndex.class, HistoryAccessOption.readHeadWriteTimestamp(BRANCH, 1L))
				.setValue("A.java", new ElementHistoryEntry(commit, ERepositoryChangeType.ADD, null, null));
		runJob("CodeOwnershipSynchronizer", 1, RepositoryLogFileIndex.INDEX_NAME,
				KeyDelta.fromStrings(List.of("A.java"), List.of()));
		assertEquals(Set.of("alice"), project().openProjectIndex(CodeOwnershipIndex.class,
				HistoryAccessOption.readHead(BRANCH)).getValue("A.java").getCommitters());
	}

	/**
	 * A Simulink profile gets the synchronizer's trigger; its job stores the model's placeholder content and info, and
	 * the model service shows the model's block. A block of an SLX model takes the parameters that the archive's
	 * defaults file holds for its type.
	 */
	@Test
	void simulinkModels() throws Exception {
		assertTrue(createProject(EnumSet.of(ELanguage.SIMULINK), Set.of(), "Simulink Models")
				.contains("SimulinkFileSynchronizer"));
		ByteArrayOutputStream slx = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(slx)) {
			zip.putNextEntry(new ZipEntry("simulink/blockdiagram.xml"));
			zip.write(("<ModelInformation><Model Name=\"s\"><System><Block BlockType=\"Gain\" Name=\"G\" SID=\"1\"/>"
					+ "</System></Model></ModelInformation>").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("simulink/bddefaults.xml"));
			zip.write(("<BlockDefaults><BlockParameterDefaults><Block BlockType=\"Gain\"><P Name=\"Gain\">2</P>"
					+ "</Block></BlockParameterDefaults></BlockDefaults>").getBytes(StandardCharsets.UTF_8));
		}
		BinaryElementIndex binaries = project().openProjectIndex(BinaryElementIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(BRANCH, 1L));
		binaries.setValue("m.mdl", ("Model {\n Name \"m\"\n System {\n  Name \"m\"\n  Block {\n   BlockType Gain\n"
				+ "   Name \"G\"\n   SID \"1\"\n  }\n }\n}\n").getBytes(StandardCharsets.UTF_8));
		binaries.setValue("s.slx", slx.toByteArray());
		runJob("SimulinkFileSynchronizer", 1, BinaryElementIndex.INDEX_NAME,
				KeyDelta.fromStrings(List.of("m.mdl", "s.slx"), List.of()));
		assertEquals(Set.of("m", "s"), project().openProjectIndex(SimulinkModelInfoIndex.class,
				HistoryAccessOption.readHead(BRANCH)).getAllModelNames());
		assertEquals("m/G", callService(ESolmeRioServiceScope.PROJECT, "simulink-model/", "m.mdl", Map.of())
				.at("/subBlocks/0/id").asText());
		assertEquals("2", callService(ESolmeRioServiceScope.PROJECT, "simulink-model/", "s.slx", Map.of())
				.at("/subBlocks/0/labelOnBlock/text").asText());
	}

	/** A changed data dictionary that the binary index holds no content for does not fail the synchronizer's job. */
	@Test
	void simulinkDataDictionaryWithoutContent() throws Exception {
		createProject(EnumSet.of(ELanguage.SIMULINK), Set.of(), "Simulink Models");
		runJob("SimulinkFileSynchronizer", 1, BinaryElementIndex.INDEX_NAME,
				KeyDelta.fromStrings(List.of("d.sldd"), List.of()));
	}

	/**
	 * A C# profile switching on StyleCop gets the executor's trigger, which the worker loop starts on each commit that
	 * adds or changes a C# file, not on one that changes only a Java file; as no registry serves the tool, its jobs log
	 * that it is missing.
	 */
	@Test
	void styleCopStartsOnChangedCSharpFiles() throws Exception {
		HeldLicense.hold();
		try {
			File repository = RepositoryContentStoresTest.createRepository(temp.toFile(),
					new String[] { "src/A.cs", "class A {}\n", "src/B.java", "class B {}\n" },
					new String[] { "src/B.java", "class B { }\n" }, new String[] { "src/A.cs", "class A { }\n" });
			StorageLayer storage = GitProjectChangeRetrievalTest.createStorageLayer();
			GitProjectChangeRetrievalTest.createProjectThroughProjectCreator(storage, repository,
					EnumSet.of(ELanguage.CS), "StyleCop");
			List<String> triggers = new ArrayList<>();
			GitProjectChangeRetrievalTest.runMinutes(GitProjectChangeRetrievalTest.createSchedulingData(storage),
					storage, triggers, 1, 4, 0);
			assertEquals(List.of("StyleCopExecutor COMPLETED_WITH_ERROR", "StyleCopExecutor COMPLETED_WITH_ERROR"),
					triggers.stream().filter(trigger -> trigger.startsWith("StyleCop")).toList());
			ProjectWorkerLogIndex log = storage.openProjectStorageSystem(GitProjectChangeRetrievalTest.PROJECT)
					.openProjectIndex(ProjectWorkerLogIndex.class, null);
			StringBuilder logged = new StringBuilder();
			for (ShortWorkerLog entry : log.getEntries(0, Long.MAX_VALUE, false)) {
				DetailedWorkerLog detailed = log.getDetailedLog(entry.getTimestamp());
				logged.append(detailed == null ? "" : detailed.getFormattedLogEntry());
			}
			assertTrue(logged.toString().contains("Native libraries stylecop-executor not found"), logged.toString());
		} finally {
			HeldLicense.release();
		}
	}
}
