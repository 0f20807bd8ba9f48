package com.melnevo.service.admin.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.MelnevoStarter;
import com.melnevo.index.backup.BackupImportOptions;
import com.melnevo.index.backup.BackupImportTrigger;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.read.BackupImportStatusIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.run.worker.RecordingLogger;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.api.factory.ServiceProfilingFactory;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.authentication.LoginServiceTest;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.fileloader.FileLoaderRegistry;
import org.solmerio.engine.service.fileloader.IFileLoader;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.handler.StaticServiceContext;
import org.solmerio.engine.service.permissions.PermissionCache;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.PermissionUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Exports a storage with a project through the export service (running the job that it schedules as the worker runs
 * it) and reads the written backup into fresh storages through the importing services, jobs and file loader.
 */
public class BackupRoundTripTest {

	/** The instance administrator. */
	private static final User ADMIN = new User("admin", "Ad", "Min", "admin@example.org", null);

	static {
		ADMIN.addGroupIds(Set.of("admins"));
	}

	/** Registers the caches and services and sets the key of encrypted stores. */
	@BeforeAll
	public static void registerCachesAndServices() throws Exception {
		EncryptedStorageHandler.setPrimaryKey(MelnevoStarter.getDefaultKey());
		StorageCacheRegistry.registerGlobalCacheFactory(PermissionCache::new);
		StorageCacheRegistry.registerGlobalCacheFactory(ProjectIndex.AliasCache::new);
		ServiceRegistry.getInstance().findAndRegisterServices();
	}

	/**
	 * Creates a storage layer in memory with the global schema, "admin" as instance administrator and the analysis
	 * profile "profile".
	 */
	public static StorageLayer createStorageLayer() throws Exception {
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		storageLayer.saveGlobalIndexSchema(GlobalSchemaRegistry.getInstance().getSchema());
		UserGroup admins = new UserGroup("admins");
		storageLayer.openGlobalIndex(UserGroupIndex.class).setGroup(admins);
		PermissionUtils.assignAdminPermissions(admins, storageLayer.openGlobalIndex(PermissionIndex.class));
		storageLayer.openGlobalIndex(AnalysisProfileIndex.class).setValue("profile",
				new AnalysisProfile("profile", EnumSet.of(ELanguage.JAVA), CollectionUtils.emptySet()));
		return storageLayer;
	}

	/** Calls the global service with the given id as administrator with a POST of the parameters and parts. */
	private static void post(StorageLayer storageLayer, String serviceId, Map<String, String[]> parameters,
			PairList<String, LazyMultiPartContent> parts) throws Exception {
		call(storageLayer, serviceId, EHttpMethod.POST, "", parameters, parts);
	}

	/** Calls the global service with the given id as administrator and returns its answer as text. */
	private static String call(StorageLayer storageLayer, String serviceId, EHttpMethod method, String target,
			Map<String, String[]> parameters, PairList<String, LazyMultiPartContent> parts) throws Exception {
		ISolmeRioService service = ServiceRegistry.getInstance().getService(ESolmeRioServiceScope.GLOBAL, serviceId)
				.getDeclaredConstructor().newInstance();
		service.init(new StaticServiceContext(storageLayer, new SpecificationLoader(), "/",
				ServerConfiguration.defaultConfiguration(), new LocalLockProvider())
				.constructServiceInfo(null, ADMIN, new ServiceProfilingFactory().provide(), new RecordingLogger(), false));
		return new String(service.process(new HttpQuery(method, target, parameters, Map.of(), Map.of(), null, parts))
				.getPayload(), StandardCharsets.UTF_8);
	}

	/** Runs the one job that a service scheduled, as the worker runs it. */
	private static void runScheduledJob(StorageLayer storageLayer) throws Exception {
		List<JobDescriptor> jobs = IndexUtils.openProgressIndex("##maintenance##", storageLayer)
				.<JobDescriptor> createDistributedDurableList("externallyScheduledJobs", storageLayer.getMessageBroker())
				.getAllAndClear();
		assertEquals(1, jobs.size());
		PrivilegedTriggerBase trigger = PrivilegedTriggerBase.createTrigger(jobs.get(0).getTriggerName());
		trigger.init(jobs.get(0), storageLayer, new RecordingLogger(), new SpecificationLoader(), null,
				new LocalLockProvider(), null, null);
		trigger.execute();
	}

	/** Creates project "p1" with an alias and exports it through the export service to a backup file. */
	public static Path exportProject(Path temp) throws Exception {
		StorageLayer source = createStorageLayer();
		ProjectConfiguration configuration = new ProjectConfiguration("Project One", "p1", "profile");
		configuration.setAlias("one");
		new ProjectCreator(source, new SpecificationLoader(), Optional.empty(), EInitializationReason.PROJECT_CREATION)
				.createProject(configuration, true, false);

		Path backup = temp.resolve("backup.zip");
		post(source, "export-backup", Map.of("include-project-p1", new String[] { "on" }, "backup-path",
				new String[] { backup.toUri().toString() }), new PairList<>());
		runScheduledJob(source);
		return backup;
	}

	/** The project exported by the export service is created with its configuration by the project import service. */
	@Test
	void exportedProjectIsImportedIntoFreshStorage(@TempDir Path temp) throws Exception {
		byte[] backup = Files.readAllBytes(exportProject(temp));

		StorageLayer target = createStorageLayer();
		post(target, "project-configuration-export", Map.of(),
				PairList.from("projectConfiguration", new LazyMultiPartContent(backup)));
		assertEquals("Project One", target.openGlobalIndex(ProjectIndex.class).resolveProject("one").getName());
		ProjectConfiguration imported = ProjectConfigurationUtils
				.getProjectConfiguration(target.openProjectStorageSystem("p1"));
		assertEquals("profile", imported.getAnalysisProfileName());
	}

	/**
	 * The job of the backup import service (called over HTTP with the path as form field) imports the global data
	 * first; merging the users needs the user licence, so without one the import fails, as the status services tell,
	 * and nothing of it is committed.
	 */
	@Test
	void backupImportFailsWithoutUserLicenceAndCommitsNothing(@TempDir Path temp) throws Exception {
		Path backup = exportProject(temp);

		StorageLayer target = createStorageLayer();
		target.openGlobalIndex(UserIndex.class).setUsersWithoutUserLimitCheck(List.of(ADMIN), target.getMessageBroker());
		target.openGlobalIndex(AccessKeyIndex.class).setValue("admin", "key");
		assertEquals(303, LoginServiceTest.send(LoginServiceTest.createApplication(target), "POST", "import-backup",
				"backup-path=" + backup, "Authorization", LoginServiceTest.basicAuth("admin", "key")).getStatus());
		runScheduledJob(target);
		String id = target.openGlobalIndex(BackupImportStatusIndex.class).getAllEntries().getFirst(0);
		String status = call(target, "backup-status/", EHttpMethod.GET, id, Map.of(), new PairList<>());
		assertTrue(status.contains("\"" + EBackupStatus.FAILURE + "\"") && status.contains("User limit exceeded"), status);
		assertTrue(call(target, "backup-import-summary", EHttpMethod.GET, "", Map.of(), new PairList<>()).contains(id));
		assertNull(target.openGlobalIndex(ProjectIndex.class).resolveProject("p1"));
	}

	/** The import job of the older status index creates the projects of the backup given by URI in its status. */
	@Test
	void statusIndexImportJobCreatesProjectsOfBackup(@TempDir Path temp) throws Exception {
		Path backup = exportProject(temp);

		StorageLayer target = createStorageLayer();
		target.openGlobalIndex(com.melnevo.index.backup.BackupImportStatusIndex.class).setValue("import-1",
				new com.melnevo.index.backup.BackupImportStatus(new BackupImportOptions().addImportUri(backup.toUri())));
		PrivilegedTriggerBase trigger = PrivilegedTriggerBase.createTrigger(BackupImportTrigger.class.getName());
		trigger.init(new JobDescriptor("##maintenance##", BackupImportTrigger.class, null, "import-1", "test"), target,
				new RecordingLogger(), new SpecificationLoader(), null, new LocalLockProvider(), null, null);
		trigger.execute();
		assertEquals("Project One", target.openGlobalIndex(ProjectIndex.class).resolveProject("one").getName());
	}

	/** The file loader registered for zip files imports global data, which needs the user licence. */
	@Test
	void fileLoaderOfBackupsNeedsUserLicence(@TempDir Path temp) throws Exception {
		File backup = exportProject(temp).toFile();
		IFileLoader loader = FileLoaderRegistry.getInstance().getFileLoader(backup, LogManager.getLogger());
		StorageLayer target = createStorageLayer();
		IOException exception = assertThrows(IOException.class,
				() -> loader.loadFile(backup, target, new SpecificationLoader(), new LocalLockProvider()));
		assertTrue(exception.getCause().getMessage().contains("User limit exceeded"), exception.getMessage());
	}
}
