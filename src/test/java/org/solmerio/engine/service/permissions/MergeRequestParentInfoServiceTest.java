package org.solmerio.engine.service.permissions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;

/**
 * Tests the merge request parent info service as the service handler runs it, found in the service registry (in this
 * package to make the caller a project administrator).
 */
class MergeRequestParentInfoServiceTest {

	/** Two commits without a common ancestor in the analyzed history get the transport with the error message. */
	@Test
	void reportsMissingCommonAncestor() throws Exception {
		ProjectAdministratorServices.registerCachesAndServices();
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		ProjectAdministratorServices.createAdministeredProject(storageLayer, new IndexSchema());

		String answer = ProjectAdministratorServices.getText(ProjectAdministratorServices.adminServiceInfo(storageLayer),
				"merge-request-parent-info", "", Map.of("source", new String[] { "feature:2000" }, "target",
						new String[] { "master:1000" }));
		assertTrue(answer.contains("Could not find a common ancestor commit for"), answer);
	}

	/** Commits of a side branch merged into the source, older than the merge base, are among the source's commits. */
	@Test
	void listsOlderMergedSideBranchCommits() throws Exception {
		ProjectAdministratorServices.registerCachesAndServices();
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		CommitDescriptorIndex commits = ProjectAdministratorServices
				.createAdministeredProject(storageLayer, new IndexSchema())
				.openProjectIndex(CommitDescriptorIndex.class, null);
		CommitDescriptor base = new CommitDescriptor("master", 1000);
		CommitDescriptor side = new CommitDescriptor("side", 500);
		commits.addCommit(new ParentedCommitDescriptor(side, List.of()));
		commits.addCommit(new ParentedCommitDescriptor(base, List.of()));
		commits.addCommit(new ParentedCommitDescriptor(new CommitDescriptor("master", 3000), List.of(base)));
		commits.addCommit(new ParentedCommitDescriptor(new CommitDescriptor("feature", 2000), List.of(base, side)));

		String answer = ProjectAdministratorServices.getText(
				ProjectAdministratorServices.adminServiceInfo(storageLayer), "merge-request-parent-info", "",
				Map.of("source", new String[] { "feature:2000" }, "target", new String[] { "master:3000" }));
		assertTrue(answer.contains("{\"branchName\":\"side\",\"timestamp\":500,\"parentCommits\":[]}"), answer);
	}
}
