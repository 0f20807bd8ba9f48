package org.solmerio.engine.index.run.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnevo.index.check.CheckProcessor;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.repository.filesystem.FileSystemRepositoryConnectorDescriptor;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.progress.GlobalAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.run.shutdown.ShutdownLock;
import org.solmerio.engine.index.run.shutdown.ShutdownManager;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Analyses a project on a file-system repository folder with a Java and a C++ file: the project is configured by the
 * file-system connector descriptor and a check processor trigger, and the check processor job runs as the worker runs
 * it on the files' content (stored as the content step stores it: without a licence the connector imports no file).
 */
class AnalysisOnFileSystemProjectTest {

	/** The project analysed. */
	private static final String PROJECT = "demo";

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
	 * The check processor writes the findings of the enabled checks per file; a changed file gets new ones, a deleted one
	 * loses them.
	 */
	@Test
	void checkProcessorJobStoresFindingsOfSeededFiles(@TempDir Path temp) throws Exception {
		Files.writeString(temp.resolve("A.java"), JAVA);
		Files.writeString(temp.resolve("a.cpp"), CPP);
		StorageCacheRegistry.registerGlobalCacheFactory(ProjectIndex.AliasCache::new);
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		storageLayer.saveGlobalIndexSchema(new IndexSchema());

		ProjectCreationProxy proxy = new ProjectCreationProxy(PROJECT, EnumSet.of(ELanguage.JAVA, ELanguage.CPP));
		connector(temp).configureProject(proxy);
		TriggerBuilder checks = new TriggerBuilder(CheckProcessor.class, ETriggerConcurrency.PARALLEL);
		checks.addBlockParameters(CheckProcessor.ENABLED_CHECKS_PARAMETER,
				List.of("Calling equals()/toString() on array", "Usage of goto"));
		checks.addBlockParameter(CheckProcessor.OPTIONS_PARAMETER, "");
		proxy.createTrigger(checks);
		proxy.checkConsistency(new SpecificationLoader(), storageLayer.openGlobalStorageSystem());
		proxy.createProject(storageLayer, false);
		assertEquals(List.of("CheckProcessor", "FileSystemChangeRetriever", "FileSystemContentUpdater"),
				storageLayer.openProjectStorageSystem(PROJECT).openProjectIndex(TriggerIndex.class, null).getAllEntries()
						.extractFirstList());
		// without a licence the connector imports no file, but its jobs run
		for (String trigger : List.of("FileSystemChangeRetriever", "FileSystemContentUpdater")) {
			assertEquals(JobExecutionResult.EJobResult.COMPLETED_SUCCESSFULLY, runJob(storageLayer, temp,
					new ScheduledJob(0, new JobDescriptor(PROJECT, ETriggerType.BLOCK, trigger, null, true, "test")))
					.getResult());
		}

		assertEquals(List.of("A.java: 3: Direct call of `equals()` on array is likely a bug.",
				"a.cpp: 2: Statement `goto` should not be used"), runChecks(storageLayer, temp, 1, JAVA, CPP));
		assertEquals(List.of("a.cpp: 2: Statement `goto` should not be used"),
				runChecks(storageLayer, temp, 2, "class A {\n}\n", CPP));
		assertEquals(List.of("A.java: 3: Direct call of `equals()` on array is likely a bug."),
				runChecks(storageLayer, temp, 3, JAVA, null));
	}

	/**
	 * Stores the files' content (a null C++ text deletes the C++ file) and runs the check processor job on the delta;
	 * returns the stored findings.
	 */
	private static List<String> runChecks(StorageLayer storageLayer, Path temp, long jobId, String javaText,
			String cppText) throws Exception {
		TokenElementIndex content = storageLayer.openProjectStorageSystem(PROJECT)
				.openProjectIndex(TokenElementIndex.class, TokenElementIndex.INDEX_NAME,
						HistoryAccessOption.readHeadWriteTimestamp("main", jobId));
		content.setValue("A.java", new TokenElementInfo("A.java", ELanguage.JAVA, javaText, List.of()));
		KeyDelta delta = KeyDelta.fromStrings(List.of("A.java"), List.of("a.cpp"));
		if (cppText != null) {
			content.setValue("a.cpp", new TokenElementInfo("a.cpp", ELanguage.CPP, cppText, List.of()));
			delta = KeyDelta.fromStrings(List.of("A.java", "a.cpp"), List.of());
		}
		storageLayer.openGlobalIndex(DeltaIndex.class).putDeltas(PairList.from(jobId, delta));
		JobDescriptor job = new JobDescriptor(PROJECT, ETriggerType.BLOCK, "CheckProcessor",
				new CommitDescriptor("main", jobId), true, "test");

		assertEquals(JobExecutionResult.EJobResult.COMPLETED_SUCCESSFULLY, runJob(storageLayer, temp,
				new ScheduledJob(jobId, job, null, new Pair<>(TokenElementIndex.INDEX_NAME, jobId))).getResult());
		List<String> findings = new ArrayList<>();
		PairList<String, ArrayList<IndexFinding>> stored = storageLayer.openProjectStorageSystem(PROJECT)
				.openProjectIndex(FindingsIndex.class, HistoryAccessOption.readHead("main"))
				.getFindingsInPartition("checks");
		for (int i = 0; i < stored.size(); i++) {
			for (IndexFinding finding : stored.getSecond(i)) {
				findings.add(stored.getFirst(i) + ": " + ((TextRegionLocation) finding.getLocation()).getRawStartLine() + ": "
						+ finding.getMessage());
			}
		}
		return findings;
	}

	/** Runs the job as the worker thread does. */
	private static JobExecutionResult runJob(StorageLayer storageLayer, Path temp, ScheduledJob job) throws Exception {
		ShutdownLock lock = ShutdownManager.getInstance().obtainShutdownLock();
		JobExecutionResult result = new WorkerJobExecutor("w", new InstanceConfiguration(), storageLayer,
				storageLayer.openGlobalIndex(DeltaIndex.class), new SpecificationLoader(), new LocalLockProvider(),
				new File(temp.toFile(), "tmp"), lock,
				storageLayer.openGlobalIndex(GlobalAnalysisProgressIndex.class).createDistributedDurableIdGenerator("t"))
				.executeJob(job);
		lock.exitNoShutdownRegion();
		return result;
	}

	/** The connector needs its input directory and an existing folder. */
	@Test
	void connectorRejectsMissingInputDirectory(@TempDir Path temp) throws Exception {
		FileSystemRepositoryConnectorDescriptor connector = connector(temp.resolve("missing"));
		assertThrows(ConnectorValidationException.class, connector::validate);
		connector.getOptionByName("Input directory").setValue("");
		assertThrows(ProjectConfigurationException.class,
				() -> connector.configureProject(new ProjectCreationProxy(PROJECT, EnumSet.of(ELanguage.JAVA))));
	}
}
