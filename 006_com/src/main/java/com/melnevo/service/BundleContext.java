/*
 * Initializes the service bundle once per process. The first constructed context becomes the
 * singleton, registers the services found by the service registry and adds two named debug
 * dumpers. On every dump, each dumper opens the named project's storage system from the root
 * storage system and writes its output to the supplied writer.
 */
package com.melnevo.service;

import com.melnevo.service.debug.DebugCommitDescriptorDumpService;
import com.melnevo.service.debug.DebugCommitTreeDumpService;

import java.util.List;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.debug.DebugDumper;
import org.solmerio.engine.index.debug.IDebugDumper;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.service.ServiceRegistry;

/** Bundle context for the service bundle */
public class BundleContext extends BundleContextBase {

	private static BundleContext instance;

	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);

		// Any later context returns here without registering, so services and dumpers are added
		// only once.
		synchronized (BundleContext.class) {
			if (instance != null) {
				return;
			}
			instance = this;

			ServiceRegistry.getInstance().findAndRegisterServices();
			registerDebugDumpers();
		}
	}

	/** Registers the debug dumpers from this bundle */
	private static void registerDebugDumpers() {
		DebugDumper.register(IDebugDumper.create("commit-tree", true,
				(rootStorageSystem, projectName, writer) -> DebugCommitTreeDumpService
						.generateDump(rootStorageSystem.openProjectStorageSystem(projectName), false, writer)));

		// Loads every commit descriptor from the project's commit index, then passes the whole
		// list to the dump service for writing.
		DebugDumper.register(IDebugDumper.create("commit-descriptors", true, (rootStorageSystem, projectName, writer) -> {
			List<ParentedCommitDescriptor> commits = rootStorageSystem.openProjectStorageSystem(projectName)
					.openProjectIndex(CommitDescriptorIndex.class, null).getAllCommits();
			DebugCommitDescriptorDumpService.dumpCommits(commits, writer); }));
	}

	/** Returns the singleton instance. */
	public synchronized static BundleContext getInstance() {
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
