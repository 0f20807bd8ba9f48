/*
 * Builds project "p" in memory, where the user alice has a mail address and a project role, gives
 * her one commit with one added finding, and runs the notification trigger for that commit against
 * a small SMTP server on a free local port. serveSmtp runs on its own thread and appends each line
 * the client sends to a list that it shares with the test thread. The test reads that list only
 * after joining the server thread, then checks the recipient, the decoded mail body and that only
 * one mail was sent.
 */
package org.solmerio.engine.service.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.core.mail.SmtpServerOptions;
import com.melnevo.index.notifications.NotificationTrigger;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.NoOpLogger;

/** Tests the trigger that sends mail notifications after the analysis of a commit. */
class NotificationTriggerTest {

	/** Serves one SMTP conversation on the socket, answering every command positively, and records its lines. */
	private static void serveSmtp(ServerSocket server, List<String> lines) {
		// accept blocks until the trigger connects; the try closes the socket once the client
		// stops sending or on any failure.
		try (Socket socket = server.accept()) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			OutputStream output = socket.getOutputStream();
			// An SMTP server speaks first, so the client waits for this 220 greeting before
			// sending its first command.
			output.write("220 ready\r\n".getBytes(StandardCharsets.UTF_8));
			// data is true from the DATA command up to the lone "." line; message lines in between
			// get no reply.
			boolean data = false;
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
				String reply = null;
				if (data) {
					// Only a line of exactly "." ends the message and is answered with 250; other
					// message lines leave reply null.
					data = !line.equals(".");
					reply = data ? null : "250 queued";
				} else if (line.startsWith("DATA")) {
					data = true;
					reply = "354 go";
				} else {
					// Every other command, such as EHLO, MAIL FROM or RCPT TO, gets 250; QUIT gets
					// 221.
					reply = line.startsWith("QUIT") ? "221 bye" : "250 ok";
				}
				if (reply != null) {
					output.write((reply + "\r\n").getBytes(StandardCharsets.UTF_8));
					// Flushing sends each reply at once, since the client waits for it before
					// sending its next line.
					output.flush();
				}
			}
		} catch (Exception e) {
			// The error text goes into the recorded lines, so a failed assertion prints it.
			lines.add(e.toString());
		}
	}

	/**
	 * After the analysis of a commit, the author, who may read the project, is mailed the findings the commit
	 * added; other notifiers without rules send nothing.
	 */
	@Test
	void mailsAddedFindingsToAuthor() throws Exception {
		EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.createKey("test"));
		// The cache factories are registered before createCacheProvider runs below, so the
		// provider includes them.
		StorageCacheRegistry.registerGlobalCacheFactory(PermissionCache::new);
		StorageCacheRegistry.registerGlobalCacheFactory(ProjectIndex.AliasCache::new);
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		storageLayer.saveGlobalIndexSchema(new IndexSchema());
		storageLayer.saveProjectIndexSchema("p", new IndexSchema());
		storageLayer.openGlobalIndex(ProjectIndex.class).setProject(new ProjectInfo("p", "Project P"));
		// The Project Administrator role lets alice read project p, which she needs to receive
		// notifications.
		storageLayer.openGlobalIndex(PermissionIndex.class).changeProjectRoleAssignments("p", new RoleChange(
				Set.of(new RoleAssignment(ESubjectType.USER, "alice", "Project Administrator")), Set.of()));
		// This address is the recipient expected in RCPT TO.
		storageLayer.openGlobalIndex(UserIndex.class).setUsersWithoutUserLimitCheck(
				List.of(new User("alice", "Al", "Ice", "alice@example.org", null)), broker);

		CommitDescriptor commit = new CommitDescriptor("main", 10);
		SchemaAwareStorageSystem project = storageLayer.openProjectStorageSystem("p");
		// The log entry names alice as the author of the commit, which makes her the one to
		// notify.
		project.openProjectIndex(RepositoryLogIndex.class, null)
				.setEntry(new RepositoryLogEntry("r1", commit, "msg", "alice", 1, 0, 0, "git"));
		FindingChurnList churn = new FindingChurnList(commit);
		// The file and message of this added finding should appear in the mail body as "A.java:
		// Unused variable x".
		churn.addAddedFindings(List.of(new TrackedFinding(
				new IndexFinding("Unused", "Code", "Unused variable x", new ElementLocation("A.java")), "id1", commit, "p")));
		project.openProjectIndex(FindingChurnListIndex.class, null).setEntry(churn);

		List<String> lines = new ArrayList<>();
		// Port 0 lets the system choose a free port, which is then passed to the SMTP options.
		try (ServerSocket server = new ServerSocket(0)) {
			SmtpServerOptions smtp = new SmtpServerOptions();
			smtp.host = "localhost";
			smtp.port = server.getLocalPort();
			smtp.sender = "melnevo@example.org";
			ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_OPTION_CATEGORY,
					SmtpServerOptions.OPTION_NAME, null, smtp, storageLayer.openGlobalIndex(ServerOptionIndex.class));
			// The server runs on its own thread because execute blocks on the SMTP replies on this
			// thread.
			Thread smtpServer = new Thread(() -> serveSmtp(server, lines));
			smtpServer.start();

			NotificationTrigger trigger = new NotificationTrigger();
			trigger.init(new JobDescriptor("p", NotificationTrigger.class, commit, "test"), storageLayer,
					new NoOpLogger(), null, null, null, null, null);
			trigger.execute();
			// The join is limited to ten seconds, so a conversation that never ends cannot stall
			// the test.
			smtpServer.join(10_000);
		}

		assertTrue(lines.contains("RCPT TO:<alice@example.org>"), lines.toString());
		// The body starts two lines after the base64 header, skipping the header and the line
		// after it, and ends at the "." terminator; the lines are joined and decoded.
		String body = new String(Base64.getDecoder().decode(String.join("", lines.subList(
				lines.indexOf("Content-Transfer-Encoding: base64") + 2, lines.indexOf(".")))), StandardCharsets.UTF_8);
		assertTrue(body.contains("A.java: Unused variable x"), body);
		// A single MAIL FROM shows that only one mail was sent, so the other notifiers sent
		// nothing.
		assertEquals(1, lines.stream().filter(line -> line.startsWith("MAIL FROM")).count());
	}
}
