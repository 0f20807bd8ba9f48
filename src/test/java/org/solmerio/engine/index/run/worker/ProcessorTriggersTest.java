package org.solmerio.engine.index.run.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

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
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.progress.GlobalAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.run.shutdown.ShutdownLock;
import org.solmerio.engine.index.run.shutdown.ShutdownManager;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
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
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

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
		AnalysisProfile profile = new AnalysisProfile("profile", languages, tools);
		for (String analysis : analyses) {
			QualityIndicator indicator = new QualityIndicator(analysis);
			AnalysisGroup group = new AnalysisGroup(analysis);
			group.setOptionValue(analysis, "true");
			indicator.addGroup(group);
			profile.addQualityIndicator(indicator);
		}
		storageLayer.openGlobalIndex(AnalysisProfileIndex.class).setValue("profile", profile);
		new ProjectCreator(storageLayer, new SpecificationLoader(), Optional.empty(),
				EInitializationReason.PROJECT_CREATION).createProject(new ProjectConfiguration("P", PROJECT, "profile"),
						true, false);
		return project().openProjectIndex(TriggerIndex.class, null).getAllEntries().extractFirstList();
	}

	/** Returns the project's storage. */
	private SchemaAwareStorageSystem project() throws Exception {
		return storageLayer.openProjectStorageSystem(PROJECT);
	}

	/** Stores the files (path, language, text) as the content updater does in the commit, returning their delta. */
	private KeyDelta storeContent(long commit, Object... pathsLanguagesAndTexts) throws Exception {
		TokenElementIndex content = project().openProjectIndex(TokenElementIndex.class, TokenElementIndex.INDEX_NAME,
				HistoryAccessOption.readHeadWriteTimestamp(BRANCH, commit));
		List<String> paths = new java.util.ArrayList<>();
		for (int i = 0; i < pathsLanguagesAndTexts.length; i += 3) {
			String path = (String) pathsLanguagesAndTexts[i];
			content.setValue(path, TokenElementInfo.createWithLocalPreprocessing(path,
					(ELanguage) pathsLanguagesAndTexts[i + 1], (String) pathsLanguagesAndTexts[i + 2]));
			paths.add(path);
		}
		return KeyDelta.fromStrings(paths, List.of());
	}

	/**
	 * Runs the project's trigger as the worker does in the commit, on the delta of the store; returns the result,
	 * which must be a success.
	 */
	private JobExecutionResult runJob(String trigger, long commit, String store, KeyDelta delta) throws Exception {
		long deltaId = 1000 + commit;
		storageLayer.openGlobalIndex(DeltaIndex.class).putDeltas(PairList.from(deltaId, delta));
		CommitDescriptor commitDescriptor = new CommitDescriptor(BRANCH, commit);
		project().openProjectIndex(CommitDescriptorIndex.class, null)
				.addCommit(new ParentedCommitDescriptor(commitDescriptor, List.of()));
		ShutdownLock lock = ShutdownManager.getInstance().obtainShutdownLock();
		JobExecutionResult result = new WorkerJobExecutor("w", new InstanceConfiguration(), storageLayer,
				storageLayer.openGlobalIndex(DeltaIndex.class), new SpecificationLoader(), new LocalLockProvider(),
				new File(temp.toFile(), "tmp"), lock,
				storageLayer.openGlobalIndex(GlobalAnalysisProgressIndex.class).createDistributedDurableIdGenerator("t"))
				.executeJob(new ScheduledJob(commit, new JobDescriptor(PROJECT, ETriggerType.BLOCK, trigger,
						commitDescriptor, true, "test"), null, new Pair<>(store, deltaId)));
		lock.exitNoShutdownRegion();
		assertEquals(JobExecutionResult.EJobResult.COMPLETED_SUCCESSFULLY, result.getResult());
		return result;
	}

	/** Returns the answer of the service of the scope and id to a GET with the parameters. */
	private JsonNode callService(ESolmeRioServiceScope scope, String id, Map<String, String[]> parameters)
			throws Exception {
		ISolmeRioService service = ServiceRegistry.getInstance().getService(scope, id).getDeclaredConstructor()
				.newInstance();
		service.init(new StaticServiceContext(storageLayer, null, "/", ServerConfiguration.defaultConfiguration(), null)
				.constructServiceInfo(scope == ESolmeRioServiceScope.PROJECT ? PROJECT : null, ADMIN,
						new ServiceProfilingFactory().provide(), new RecordingLogger(), false));
		return new ObjectMapper().readTree(service.process(new HttpQuery(EHttpMethod.GET, "", parameters, Map.of(),
				Map.of(), null, new PairList<>())).getPayload());
	}

	/**
	 * A profile switching on the parse log gets the synchronizer's trigger; its job logs the incompletely parsed file,
	 * which the parse log overview shows.
	 */
	@Test
	void parseLogOfContent() throws Exception {
		assertTrue(createProject(EnumSet.of(ELanguage.JAVA), Set.of(), "Parse Log").contains("ParseLogSynchronizer"));
		runJob("ParseLogSynchronizer", 1, TokenElementIndex.INDEX_NAME,
				storeContent(1, "B.java", ELanguage.JAVA, "class B {\nvoid m() {\n"));
		assertTrue(callService(ESolmeRioServiceScope.GLOBAL, "parse-log-overview", Map.of()).get(0).get("hasEntries")
				.asBoolean());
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
}
