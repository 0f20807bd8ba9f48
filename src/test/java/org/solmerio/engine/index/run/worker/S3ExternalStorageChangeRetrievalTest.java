/*
 * Runs the S3 change retriever job of one project against a local HTTP server that plays the S3
 * bucket, then checks what the job listed and stored. The test builds an in-memory index layer
 * with project "p" and its configuration, and registers credentials and a backend pointing at the
 * server. A server option makes that backend the default, and the S3 connector, created by
 * reflection, is configured for the project with branch analysis on. The worker executor then runs
 * the job while a shutdown lock is held. The server answers list requests with the matching keys
 * and every other request with a one-entry zip.
 */
package org.solmerio.engine.index.run.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.progress.GlobalAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.run.shutdown.ShutdownLock;
import org.solmerio.engine.index.run.shutdown.ShutdownManager;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;

import com.melnevo.index.external.ExternalStorageBackendOption;
import com.melnevo.index.external.input.external_storage.EExternalStorageBackendProtocol;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.repository.artifact_store.s3.S3ExternalStorageBackendConnectorDescriptor;
import com.sun.net.httpserver.HttpServer;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * The connector of the external storage backend selected by the server's default backend option reads the archives
 * stored for its project in the S3 bucket (a server on localhost) with its change retriever job.
 */
class S3ExternalStorageChangeRetrievalTest {

	/** The change retriever job adds one commit per uploaded branch and timestamp to the commit tree. */
	@Test
	void changeRetrieverJobReadsUploadedArchives(@TempDir File temp) throws Exception {
		EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.createKey("test"));
		// Registers the alias cache factory before createCacheProvider builds the provider from
		// the registry, so the factory is part of it.
		StorageCacheRegistry.registerGlobalCacheFactory(ProjectIndex.AliasCache::new);
		LocalMessageBroker broker = new LocalMessageBroker();
		IndexLayer indexLayer = new IndexLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		indexLayer.saveGlobalIndexSchema(new IndexSchema());
		// The project schema must exist before project "p" storage is opened for its meta index
		// and commit tree.
		indexLayer.saveProjectIndexSchema("p", new IndexSchema());
		indexLayer.openGlobalIndex(ProjectIndex.class).setProject(new ProjectInfo("p", "p"));
		ProjectConfiguration configuration = new ProjectConfiguration("p", "p", "profile");
		indexLayer.openProjectStorageSystem("p").openProjectIndex(MetaIndex.class, null).setValue(configuration,
				ProjectConfiguration.class);
		// Keys under this prefix belong to the project; the backend's path "/uploads/" matches its
		// first segment.
		String prefix = "uploads/" + configuration.getExternalStorageProjectMappingId();
		// Three zips on main give two revisions: timestamp 1000 has two partitions (unit, it) that
		// share one commit, and 2000 has one. The key other.txt does not follow the branch,
		// timestamp and partition layout and adds no commit.
		List<String> keys = List.of(prefix + "/__branches__/main/__timestamps__/2000/__partitions__/unit.zip",
				prefix + "/__branches__/main/__timestamps__/1000/__partitions__/unit.zip",
				prefix + "/__branches__/main/__timestamps__/1000/__partitions__/it.zip",
				prefix + "/other.txt");
		List<String> listedPrefixes = new ArrayList<>();
		// Port 0 lets the system pick a free port, which is read back from getAddress() for the
		// credentials' endpoint.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			byte[] body;
			// The query parameter list-type=2 marks an S3 ListObjectsV2 request; any other request
			// is taken as an object download.
			if (query != null && query.contains("list-type=2")) {
				// Keeps only the prefix value: for "list-type=2&prefix=uploads/m" the result is
				// "uploads/m"; each requested prefix is recorded for the assertion at the end.
				String requested = query.replaceAll(".*prefix=([^&]*).*", "$1");
				listedPrefixes.add(requested);
				// IsTruncated false tells the client the listing is complete in this one response,
				// so no continuation request follows.
				body = ("<ListBucketResult><Name>bucket</Name><IsTruncated>false</IsTruncated>" + keys.stream()
						.filter(key -> key.startsWith(requested)).map(key -> "<Contents><Key>" + key + "</Key></Contents>")
						.collect(Collectors.joining()) + "</ListBucketResult>").getBytes(StandardCharsets.UTF_8);
			} else {
				// Every downloaded archive has the same content, one report entry, since the test
				// checks only the commit tree.
				body = createZip("jacoco/src/A.java.xml");
			}
			// The content length must equal the body length before the body is written, or the
			// exchange fails.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		indexLayer.openGlobalIndex(ExternalCredentialsIndex.class).setExternalCredentials(new ExternalCredentials("s3",
				"http://localhost:" + server.getAddress().getPort(), "key", "secret", null));
		indexLayer.openGlobalIndex(ExternalStorageBackendIndex.class).setExternalStorageBackend(
				new ExternalStorageBackend("backend", "s3", EExternalStorageBackendProtocol.S3, "bucket", "/uploads/",
						false));
		ExternalStorageBackendOption option = new ExternalStorageBackendOption();
		option.defaultExternalStorageBackend = "backend";
		ServerOptionRegistry.getInstance().putOption("server", ExternalStorageBackendOption.OPTION_NAME, null, option,
				indexLayer.openGlobalIndex(ServerOptionIndex.class));

		// The descriptor's no-argument constructor is not public, so it is opened by reflection.
		var constructor = S3ExternalStorageBackendConnectorDescriptor.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		S3ExternalStorageBackendConnectorDescriptor connector = constructor.newInstance();
		connector.setProjectId("p");
		// With branch analysis on, revisions carry the branch name, giving "main@1000" rather than
		// a plain timestamp.
		connector.getOptionByName("Enable branch analysis").setValue("true");
		connector.init(new ConfigurationInitializationContext(indexLayer,
				indexLayer.openGlobalIndex(ExternalCredentialsIndex.class)));
		ProjectCreationProxy proxy = new ProjectCreationProxy("p", EnumSet.of(ELanguage.JAVA));
		// The connector fills the proxy first; the consistency check and project creation rely on
		// that content.
		connector.configureProject(proxy);
		proxy.checkConsistency(new SpecificationLoader(), indexLayer.openGlobalStorageSystem());
		proxy.createProject(indexLayer, false);

		JobDescriptor job = new JobDescriptor("p", ETriggerType.BLOCK, "S3ChangeRetriever", null, true, "test");
		JobExecutionResult result;
		// The job runs inside a no-shutdown region; the finally block leaves it and stops the
		// server even when the job throws.
		ShutdownLock lock = ShutdownManager.getInstance().obtainShutdownLock();
		try {
			result = new WorkerJobExecutor("w", new InstanceConfiguration(), indexLayer,
					indexLayer.openGlobalIndex(DeltaIndex.class), new SpecificationLoader(), new LocalLockProvider(),
					new File(temp, "tmp"), lock,
					indexLayer.openGlobalIndex(GlobalAnalysisProgressIndex.class).createDistributedDurableIdGenerator("t"))
					.executeJob(new ScheduledJob(1, job));
		} finally {
			server.stop(0);
			lock.exitNoShutdownRegion();
		}

		assertEquals(JobExecutionResult.EJobResult.COMPLETED_SUCCESSFULLY, result.getResult());
		// Exactly one list request, with the project's prefix, means the job listed once and did
		// not page.
		assertEquals(List.of(prefix), listedPrefixes);
		assertEquals(Set.of("main@1000", "main@2000"),
				indexLayer.openProjectStorageSystem("p")
						.openProjectIndex(CommitTreeIndex.class, connector.getCommitTreeName(), null).loadTree()
						.getAllNodes().stream().map(node -> node.getRevision().toString()).collect(Collectors.toSet()));
	}

	/** Returns a zip archive holding one entry of the given name. */
	private static byte[] createZip(String entryName) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The zip stream is closed inside the try, which writes the archive's trailing directory;
		// reading the bytes earlier would give an incomplete archive.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(entryName));
			zip.write("<report/>".getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}
}
