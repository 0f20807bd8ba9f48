/*
 * Checks that the S3 storage trigger uploads one archive and then clears the session. The test
 * builds an in-memory project "p" and a local HTTP server that plays the S3 endpoint: the server
 * records each request and answers with an ETag made from the MD5 of the de-chunked body. A
 * committed import session points at that backend through credentials "s3". After the trigger runs
 * and throws, the test checks three things: there was exactly one upload under the bucket and
 * prefix, the session is gone, and the commit's first processing step is marked unsuccessful.
 */
package com.melnevo.index.external.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.hash.Hashing;
import com.melnevo.index.external.input.external_storage.EExternalStorageBackendProtocol;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.lib.commons.logging.NoOpLogger;

/** Tests the trigger that stores the archive of an upload session in the external storage backend. */
class StoreAnalysisResultsInExternalStorageTriggerTest {

	/**
	 * The archive of a committed session of project "p" is put into the bucket of its S3 backend (a server on
	 * localhost); the session is deleted and its status recorded, here as failed, because no connector for the
	 * backend is registered to read the archive back.
	 */
	@Test
	void putsArchiveIntoBucketAndDeletesSession() throws Exception {
		// The primary key is static and process-wide, so it is set before any storage is opened.
		EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.createKey("test"));
		StorageLayer storageLayer = InMemoryProjectStorage.createWithProject(new IndexSchema());
		SchemaAwareStorageSystem project = storageLayer.openProjectStorageSystem("p");
		// Stores a configuration for "p" in its meta index; the job descriptor below names the
		// same project.
		project.openProjectIndex(MetaIndex.class, null).setValue(new ProjectConfiguration("p", "p", "profile"),
				ProjectConfiguration.class);
		// The server's handler thread fills this list, and the test reads it only after the server
		// is stopped.
		List<String> requests = new ArrayList<>();
		// Port 0 lets the system pick a free port; the real port is read back from getAddress when
		// the endpoint URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// The ETag is the MD5 of the decoded content, not of the raw chunk framing, because an
			// S3 client may check it against the MD5 of the data it sent.
			byte[] body = decodeAwsChunks(exchange.getRequestBody().readAllBytes());
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
			exchange.getResponseHeaders().add("ETag", "\"" + Hashing.md5().hashBytes(body) + "\"");
			// A length of -1 sends the headers with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		// The credentials name "s3" must match the credentials name of the backend given to the
		// session below.
		storageLayer.openGlobalIndex(ExternalCredentialsIndex.class).setExternalCredentials(new ExternalCredentials("s3",
				"http://localhost:" + server.getAddress().getPort(), "key", "secret", null));
		ExternalAnalysisImportSessionIndex sessions = project.openProjectIndex(ExternalAnalysisImportSessionIndex.class,
				null);
		// The same commit keys the session, the job and the status checked at the end.
		CommitDescriptor commit = new CommitDescriptor("main", 1000);
		ExternalAnalysisSessionInfo session = sessions.createSessionInfoForCommit(commit,
				new ExternalStorageBackend("backend", "s3", EExternalStorageBackendProtocol.S3, "bucket", "uploads",
						false), "admin", "coverage", "unit", false);
		// setCommitted changes only this object, so the session is written back under its id.
		session.setCommitted();
		sessions.setSessionInfo(session.getSessionId(), session);

		PrivilegedTriggerBase trigger = PrivilegedTriggerBase
				.createTrigger(StoreAnalysisResultsInExternalStorageTrigger.class.getName());
		trigger.init(new JobDescriptor("p", StoreAnalysisResultsInExternalStorageTrigger.class, commit, "test"),
				storageLayer, new NoOpLogger(), null, null, null, null, null);
		try {
			// The server is stopped in the finally block even if this assertion fails.
			assertThrows(SolmeRioException.class, trigger::execute);
		} finally {
			server.stop(0);
		}

		assertEquals(1, requests.size());
		// The key appears in path style: bucket "bucket", then prefix "uploads", then the object
		// name.
		assertTrue(requests.get(0).startsWith("PUT /bucket/uploads/"), requests.toString());
		assertTrue(sessions.getSessionInfo(session.getSessionId()).isEmpty());
		assertFalse(project.openProjectIndex(ExternalAnalysisStatusIndex.class, null).getStatus(commit)
				.getProcessingSteps().get(0).isSuccessful());
	}

	/** Returns the content of a body in the chunked encoding of S3 ("size;chunk-signature=...", CRLF, data, CRLF). */
	private static byte[] decodeAwsChunks(byte[] body) {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		int position = 0;
		while (true) {
			// ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets in the
			// body.
			int lineEnd = new String(body, StandardCharsets.ISO_8859_1).indexOf("\r\n", position);
			// The size before ";" is hex: "1f;chunk-signature=..." gives 31 bytes of data after
			// the CRLF.
			int size = Integer.parseInt(new String(body, position, lineEnd - position, StandardCharsets.ISO_8859_1)
					.split(";")[0], 16);
			// A zero-size chunk ends the body. For "5;...\r\nhello\r\n0;...\r\n\r\n", the result
			// is "hello".
			if (size == 0) {
				return content.toByteArray();
			}
			content.write(body, lineEnd + 2, size);
			// Skips the CRLF after the size line, the data, and the CRLF that follows the data.
			position = lineEnd + 2 + size + 2;
		}
	}
}
