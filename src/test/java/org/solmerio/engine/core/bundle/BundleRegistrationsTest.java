/*
 * Loads the bundles once for the whole class, with the installation directory pointed at a
 * temporary folder, and then checks what the load left in shared registries. One test drives the
 * global "options" service as an administrator over an in-memory storage layer, storing one option
 * per map entry. It then reads the options back and asks which scheduled jobs they produce.
 * Another samples the periodic maintenance registry at two hours of today, and the last asks the
 * JavaScript manager singleton to register modules a second time. All three tests depend on the
 * state that this single load puts into those singletons.
 */
package org.solmerio.engine.core.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.core.mail.MailNotificationOption;
import com.melnevo.core.mail.SmtpServerOptions;
import com.melnevo.index.backup.AutoBackupOption;
import com.melnevo.index.backup.AutoBackupTrigger;
import com.melnevo.index.backup.snapshot.AutoStorageSnapshotOption;
import com.melnevo.index.backup.snapshot.AutoStorageSnapshotTrigger;
import com.melnevo.index.external.DelayedExternalUploadIntegrationTrigger;
import com.melnevo.index.external.ExternalStorageBackendOption;
import com.melnevo.index.external.GloballyEnforceDefaultStorageOption;
import com.melnevo.index.repository.artifactory.ArtifactoryGlobalArchiveContentIndexMaintenanceTrigger;
import com.melnevo.index.repository.git.GitPrivateKeyOption;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.AsynchronousAbapUpdateTrigger;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;
import com.melnevo.index.tracking.PartitionTrackingGroupsOption;
import com.melnevo.index.usage_data.UsageDataReportingOption;
import com.melnevo.index.usage_data.UsageDataUploadTrigger;
import com.melnevo.ui.base.MelnevoBaseJSModule;
import com.melnevo.ui.build.JavaScriptManager;
import com.melnevo.ui.commons.MelnevoCommonsJSModule;
import com.melnevo.ui.data.GeneratedDataClassesJSModule;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.MelnevoInstallationUtils;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.option.ScheduleOptionUtils;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.run.scheduling.PeriodicMaintenanceJobRegistry;
import org.solmerio.engine.index.run.worker.RecordingLogger;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.service.api.factory.ServiceProfilingFactory;
import org.solmerio.engine.service.authentication.OutdatedSessionCleanupTrigger;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.ServiceRegistry;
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

/**
 * Tests what the bundle contexts register at the start (loaded as the start loads them): the server options, the
 * periodic maintenance triggers and the JavaScript modules of the UI.
 */
class BundleRegistrationsTest {

	/** The installation directory holding the bundles' resource directories. */
	@TempDir
	static Path installation;

	/** Loads the bundles of an installation in a temporary directory. */
	@BeforeAll
	static void loadBundles() throws Exception {
		// The primary key of the encrypted storage handler is set from a key created for the
		// string "test" before any bundle is loaded.
		EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.createKey("test"));
		// The property tells the loader where the installation lives; it is set only for the
		// duration of the load.
		System.setProperty(MelnevoInstallationUtils.INSTALLATION_DIRECTORY_PROPERTY, installation.toString());
		try {
			BundleLoader.loadBundles();
		} finally {
			// Cleared in the finally block, so the property does not stay set for later tests in
			// the same JVM even when loading throws.
			System.clearProperty(MelnevoInstallationUtils.INSTALLATION_DIRECTORY_PROPERTY);
		}
	}

	/**
	 * The server option service (registered under "options") of an administrator stores each option of the bundles
	 * (the SAP system connections, SSH keys and accounts under their selectors), and the schedules of the stored
	 * options start their triggers.
	 */
	@Test
	void optionServiceStoresRegisteredOptionsWhoseSchedulesStartTriggers() throws Exception {
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		// The empty global schema is saved before the first global index is opened, as the other
		// tests of the storage layer do.
		storageLayer.saveGlobalIndexSchema(new IndexSchema());
		UserGroup admins = new UserGroup("admins");
		storageLayer.openGlobalIndex(UserGroupIndex.class).setGroup(admins);
		// Gives the admins group administrator permissions; with the group id added to the user,
		// the option service runs with an administrator as its user.
		PermissionUtils.assignAdminPermissions(admins, storageLayer.openGlobalIndex(PermissionIndex.class));
		User admin = new User("admin", "A", "D", "a@example.org", null);
		admin.addGroupIds(Set.of("admins"));
		StaticServiceContext context = new StaticServiceContext(storageLayer, null, "/",
				ServerConfiguration.defaultConfiguration(), null);
		// The five-field cron expression matches every minute, so these schedules are due at
		// whatever current time the job lookup below uses.
		String schedule = "{\"updateSchedule\": \"* * * * *\"}";
		// Map.of takes at most ten pairs, so ten options go in here and five more are added below;
		// the assertion later expects 10 + 5 = 15 stored options.
		Map<String, String> contents = Map.of(PartitionTrackingGroupsOption.OPTION_NAME, "{}",
				AutoBackupOption.OPTION_NAME, schedule, AutoStorageSnapshotOption.OPTION_NAME, schedule,
				UsageDataReportingOption.OPTION_NAME, "{\"transmissionSchedule\": \"* * * * *\"}",
				AbapSystemDescription.OPTION_NAME + "/cfg", "{\"fetchFromSapSystem\": false}",
				GlobalSapSystemConnectionOption.OPTION_NAME,
				"{\"asynchronousExportResultRequestSchedule\": \"* * * * *\"}",
				ExternalStorageBackendOption.OPTION_NAME, "{}", GloballyEnforceDefaultStorageOption.OPTION_NAME, "{}",
				FileSystemAccessOption.OPTION_NAME, "{}", MelnevoWorkingDirectoryOption.OPTION_NAME, "{}");
		// Map.of returns an immutable map, so it is copied into a HashMap before putAll can add
		// the remaining five entries.
		contents = new HashMap<>(contents);
		contents.putAll(Map.of("auth.github.application", "{\"serverUrl\": \"https://github.example.org/\"}",
				SmtpServerOptions.OPTION_NAME, "{}", MailNotificationOption.OPTION_NAME, "{}",
				GitPrivateKeyOption.OPTION_NAME + "/key", "{}", AccountCredentialsOption.OPTION_NAME + "/local-git",
				"{}"));
		// Each entry becomes a PUT to "server/" plus the option name, where a suffix such as
		// "/cfg", "/key" or "/local-git" adds a selector; the entry's value is the JSON body.
		for (Map.Entry<String, String> content : contents.entrySet()) {
			// Each request gets its own service instance, created through the no-argument
			// constructor of the class registered under "options" in the global scope.
			ISolmeRioService service = ServiceRegistry.getInstance().getService(ESolmeRioServiceScope.GLOBAL, "options")
					.getDeclaredConstructor().newInstance();
			// The service is initialized with the administrator as user before it processes the
			// request.
			service.init(context.constructServiceInfo(null, admin,
					new ServiceProfilingFactory().provide(), new RecordingLogger(), false));
			service.process(new HttpQuery(EHttpMethod.PUT, "server/" + content.getKey(), Map.of(), Map.of(),
					Map.of(), content.getValue(), new PairList<>()));
		}

		ServerOptionIndex index = storageLayer.openGlobalIndex(ServerOptionIndex.class);
		// The option put under the selector "cfg" is read back from the global option index as an
		// AbapSystemDescription.
		assertInstanceOf(AbapSystemDescription.class, ServerOptionRegistry.getInstance().getOption("server",
				AbapSystemDescription.OPTION_NAME, "cfg", AbapSystemDescription.class, index));
		// Matches the ten plus five entries put above, one stored option for each PUT.
		assertEquals(15, ServerOptionRegistry.getAllServerOptions(storageLayer).size());
		// Four of the stored options carry a schedule: backup, storage snapshot, usage data
		// transmission and the SAP export request schedule. The jobs due now must name exactly
		// their four triggers, and the options without a schedule add none.
		assertEquals(Set.of(AutoBackupTrigger.class.getName(), AutoStorageSnapshotTrigger.class.getName(),
				UsageDataUploadTrigger.class.getName(), AsynchronousAbapUpdateTrigger.class.getName()),
				ScheduleOptionUtils.getOptionScheduledJobs(System.currentTimeMillis(), storageLayer).stream()
						.map(JobDescriptor::getTriggerName).collect(Collectors.toSet()));
	}

	/** Returns the names of the triggers of the maintenance jobs scheduled at the given hour today. */
	private static Set<String> maintenanceTriggersAt(int hour) {
		// Converts hour:00 of today's date in the system time zone to epoch milliseconds; for
		// example, hour 1 gives 01:00 local time today.
		long time = LocalDate.now().atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		return PeriodicMaintenanceJobRegistry.getInstance().getScheduledJobs(time).stream()
				.map(JobDescriptor::getTriggerName).collect(Collectors.toSet());
	}

	/** The removal of outdated sessions and archive contents runs daily, the delayed upload integration hourly. */
	@Test
	void maintenanceTriggersAreScheduled() {
		Set<String> daily = Set.of(OutdatedSessionCleanupTrigger.class.getName(),
				ArtifactoryGlobalArchiveContentIndexMaintenanceTrigger.class.getName());
		String hourly = DelayedExternalUploadIntegrationTrigger.class.getName();
		// At midnight both daily triggers and the hourly one are due.
		assertTrue(maintenanceTriggersAt(0).containsAll(daily) && maintenanceTriggersAt(0).contains(hourly));
		assertTrue(maintenanceTriggersAt(1).contains(hourly));
		// At 01:00 only the hourly trigger is due, which separates the once-a-day triggers from a
		// trigger that runs every hour.
		assertFalse(maintenanceTriggersAt(1).stream().anyMatch(daily::contains));
	}

	/** The three JavaScript modules of the UI are registered, so the manager refuses them a second time. */
	@Test
	void javaScriptModulesAreRegistered() {
		// The singleton was filled by the bundle load. Registering a module that is already
		// registered throws an AssertionError, so each expected throw shows that the start
		// registered that module.
		JavaScriptManager manager = JavaScriptManager.getInstance();
		assertThrows(AssertionError.class, () -> manager.registerModule(MelnevoBaseJSModule.class));
		assertThrows(AssertionError.class, () -> manager.registerModule(MelnevoCommonsJSModule.class));
		assertThrows(AssertionError.class, () -> manager.registerModule(GeneratedDataClassesJSModule.class));
	}
}
