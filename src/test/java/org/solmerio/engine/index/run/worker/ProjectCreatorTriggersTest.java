package org.solmerio.engine.index.run.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.external.update.ExternalAnalysisResultsChangeRetriever;
import com.melnevo.index.requirements_tracing.triggers.polarion.PolarionSpecItemConnectorDescriptor;
import com.melnevo.index.requirements_tracing.triggers.rtc.RtcSpecItemConnectorDescriptor;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.svn.SvnChangeRetriever;
import org.solmerio.engine.index.repository.svn.SvnRepositoryConnectorDescriptor;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * Tests the triggers that the project creator gives a project: the retriever of uploaded external analysis results
 * for every project, and the triggers of the SVN, RTC and Polarion connectors.
 */
class ProjectCreatorTriggersTest {

	/** Creates an SVN repository in the directory whose first revision adds the folder "src", and returns its URL. */
	private static String createSvnRepository(File directory) throws Exception {
		SVNURL url = SVNRepositoryFactory.createLocalRepository(directory, true, false);
		ISVNEditor editor = SVNRepositoryFactory.create(url).getCommitEditor("Add sources", null);
		editor.openRoot(-1);
		editor.addDir("src", null, -1);
		editor.closeDir();
		editor.closeDir();
		editor.closeEdit();
		return url.toString();
	}

	/**
	 * Every project created gets the trigger that the integration of uploads starts by name; a project configured by
	 * the SVN, RTC and Polarion connectors gets their triggers, and the SVN change retriever, run as the worker runs
	 * it, reads the repository's revision.
	 */
	@Test
	void projectsGetTriggersOfUploadsAndConnectors(@TempDir Path temp) throws Exception {
		EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.createKey("test"));
		StorageCacheRegistry.registerGlobalCacheFactory(ProjectIndex.AliasCache::new);
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		storageLayer.saveGlobalIndexSchema(GlobalSchemaRegistry.getInstance().getSchema());
		storageLayer.openGlobalIndex(AnalysisProfileIndex.class).setValue("profile",
				new AnalysisProfile("profile", EnumSet.of(ELanguage.JAVA), CollectionUtils.emptySet()));
		new ProjectCreator(storageLayer, new SpecificationLoader(), Optional.empty(),
				EInitializationReason.PROJECT_CREATION).createProject(new ProjectConfiguration("P", "p", "profile"),
						false, false);
		String uploads = ExternalAnalysisResultsChangeRetriever.class.getSimpleName();
		assertTrue(storageLayer.openProjectStorageSystem("p").openProjectIndex(TriggerIndex.class, null)
				.getValue(uploads).contains(ExternalAnalysisResultsChangeRetriever.class.getName()));

		ProjectCreationProxy proxy = new ProjectCreationProxy("q", EnumSet.of(ELanguage.JAVA));
		for (ConnectorDescriptorBase connector : List.of(new SvnRepositoryConnectorDescriptor(),
				new RtcSpecItemConnectorDescriptor(), new PolarionSpecItemConnectorDescriptor())) {
			connector.getOptionByName("Account").setValue("acc");
			if (connector instanceof SvnRepositoryConnectorDescriptor) {
				connector.getOptionByName(ConnectorConfiguration.IDENTIFIER_OPTION).setValue("svn");
			}
			connector.configureProject(proxy);
		}
		proxy.checkConsistency(new SpecificationLoader(), storageLayer.openGlobalStorageSystem());
		proxy.createProject(storageLayer, false);
		SchemaAwareStorageSystem project = storageLayer.openProjectStorageSystem("q");
		TriggerIndex triggers = project.openProjectIndex(TriggerIndex.class, null);
		assertEquals(List.of("CodeOwnershipSynchronizer", "PolarionSynchronizer", "RtcSpecItemSynchronizer",
				"SvnChangeRetriever", "SvnContentUpdater"), triggers.getAllEntries().extractFirstList());

		storageLayer.openGlobalIndex(ExternalCredentialsIndex.class).setExternalCredentials(
				new ExternalCredentials("acc", createSvnRepository(temp.resolve("svn").toFile())));
		String retriever = SvnChangeRetriever.class.getSimpleName();
		WorkerBlockExecutor executor = new WorkerBlockExecutor(
				new ScheduledJob(1, new JobDescriptor("q", ETriggerType.BLOCK, retriever, null, false, "test")),
				triggers.getValue(retriever), temp.toFile(), null, project);
		executor.execute(new SpecificationLoader(), project, storageLayer.openGlobalStorageSystem());
		assertEquals(1, project.openProjectIndex(CommitTreeIndex.class,
				CommitTreeIndex.getIndexNameForRepository("svn"), null).loadTree().getAllNodes().size());
	}
}
