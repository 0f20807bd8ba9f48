package com.melnevo.index.external.input;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;

/** The storage in memory with project "p" that the tests of triggers and migrations set up. */
public final class InMemoryProjectStorage {

	/** Not instantiated. */
	private InMemoryProjectStorage() {
	}

	/** Registers the alias cache and returns a storage layer in memory with project "p" of the project schema. */
	public static StorageLayer createWithProject(IndexSchema projectSchema) throws Exception {
		StorageCacheRegistry.registerGlobalCacheFactory(ProjectIndex.AliasCache::new);
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		storageLayer.saveGlobalIndexSchema(new IndexSchema());
		storageLayer.saveProjectIndexSchema("p", projectSchema);
		storageLayer.openGlobalIndex(ProjectIndex.class).setProject(new ProjectInfo("p", "p"));
		return storageLayer;
	}

	/**
	 * Configures project "p" with a Git connector of account "ABAP Repositories" (path suffix "cfg/git"), whose
	 * credentials point at the SAP system's directory.
	 */
	public static void configureAbapRepository(StorageLayer storageLayer) throws Exception {
		ProjectConfiguration configuration = new ProjectConfiguration("p", "p", "profile");
		ConnectorConfiguration connector = new ConnectorConfiguration("Git", "abap");
		connector.setOptionValue("Account", "ABAP Repositories");
		connector.setOptionValue("Path suffix", "cfg/git");
		configuration.addConnector(connector);
		storageLayer.openProjectStorageSystem("p").openProjectIndex(MetaIndex.class, null).setValue(configuration,
				ProjectConfiguration.class);
		storageLayer.openGlobalIndex(ExternalCredentialsIndex.class).setExternalCredentials(
				new ExternalCredentials("ABAP Repositories", "file:/work/sap.abap.system/"));
	}
}
