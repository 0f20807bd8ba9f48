/*
 * Runs the spec item import against a local HTTP server that serves the reporting path, records
 * each decoded query and answers with one fixed XML document holding two work items. The
 * synchronizer's private fields are filled by reflection with in-memory indexes and with
 * credentials whose base URL points at that server, and it is then run once. The test checks the
 * filter in the query it sent and the spec items written to the index it was given as previous
 * index.
 */
package com.melnevo.index.requirements_tracing.triggers.rtc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.requirements_tracing.index.SpecItemChangesIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.TempWorkItemIndex;
import com.melnevo.index.requirements_tracing.model.SpecItem;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.PairList;

/** Tests the step that imports the work items of Rational Team Concert as spec items. */
class RtcSpecItemSynchronizerTest {

	/** The answer of the server: a requirement linked to a task, which has a parent. */
	private static final String ANSWER = "<workitem><workItem><id>1</id><itemId>_a</itemId><summary>Login</summary>"
			+ "<creationDate>2024-01-01T10:00:00.000+0000</creationDate><modified>2024-01-02T10:00:00.000Z</modified>"
			+ "<state><name>New</name></state><type><name>Requirement</name></type>"
			+ "<auditableLinks><name>com.ibm.team.workitem.linktype.relatedworkitem</name><sourceRef><referencedItem>"
			+ "<itemId>_a</itemId></referencedItem></sourceRef><targetRef><referencedItem><itemId>_b</itemId>"
			+ "</referencedItem></targetRef></auditableLinks></workItem>"
			+ "<workItem><id>2</id><itemId>_b</itemId><summary>Code</summary><resolutionDate>2024-01-03T10:00:00.000Z"
			+ "</resolutionDate><creationDate>2024-01-01T10:00:00.000Z</creationDate>"
			+ "<modified>2024-01-03T10:00:00.000Z</modified><type><name>Task</name></type><parent><id>7</id></parent>"
			+ "</workItem></workitem>";

	/** Sets a private field declared by the class. */
	private static void set(Class<?> declaringClass, Object target, String name, Object value)
			throws ReflectiveOperationException {
		// getDeclaredField sees only fields declared by that exact class, which is why inherited
		// fields are set with IssueTrackerSynchronizerBase as the declaring class.
		Field field = declaringClass.getDeclaredField(name);
		// Lifts the private access check so the field can be written.
		field.setAccessible(true);
		field.set(target, value);
	}

	/**
	 * The work items of the configured types modified since the last scan are queried and stored as spec items at
	 * their modification times, with the configured type abbreviation (or a generated one) and the links of the
	 * configured roles resolved to visible IDs.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void importsWorkItemsAsSpecItems() throws Exception {
		// Filled by the server's handler thread and read only after run returns.
		List<String> queries = new ArrayList<>();
		// Port 0 lets the system pick a free port, which is read back below to build the
		// credentials URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/ccm/rpt/repository/workitem", exchange -> {
			// The raw query is decoded so the check below can match brackets, quotes and the
			// equals sign as plain text.
			queries.add(URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
			byte[] body = ANSWER.getBytes(StandardCharsets.UTF_8);
			// The exact body length is sent as Content-Length before the body is written.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The finally block stops the server even when an assertion fails.
		try {
			RtcSpecItemSynchronizer synchronizer = new RtcSpecItemSynchronizer();
			SpecItemIndex index = new SpecItemIndex(new InMemoryStore());
			set(RtcSpecItemSynchronizer.class, synchronizer, "previousSpecItemIndex", index);
			synchronizer.specItemHistoryIndex = new SpecItemHistoryIndex(new InMemoryStore());
			set(RtcSpecItemSynchronizer.class, synchronizer, "additionalWorkItemLinks", List.of("related"));
			((PairList<String, String>) getField(synchronizer, "itemTypes")).add("Requirement", "REQ");
			set(IssueTrackerSynchronizerBase.class, synchronizer, "connectorId", "rtc");
			ExternalCredentialsIndex credentials = new ExternalCredentialsIndex(new InMemoryStore());
			// The base URL ends in /ccm/, so the request path falls under the context registered
			// above.
			credentials.setExternalCredentials(new ExternalCredentials("acc",
					"http://localhost:" + server.getAddress().getPort() + "/ccm/", "u", "p", null));
			set(IssueTrackerSynchronizerBase.class, synchronizer, "externalCredentialsIndex", credentials);
			set(IssueTrackerSynchronizerBase.class, synchronizer, "accountIdentifier", "acc");
			set(IssueTrackerSynchronizerBase.class, synchronizer, "tempWorkItemIndex",
					new TempWorkItemIndex(new InMemoryStore()));
			set(IssueTrackerSynchronizerBase.class, synchronizer, "changesIndex",
					new SpecItemChangesIndex(new InMemoryStore()));
			synchronizer.setExecutionContext("p", new CommitDescriptor("b", Long.MAX_VALUE));
			synchronizer.run();

			// With no earlier scan the lower bound is the start of the epoch, and the type filter
			// lists only the configured type.
			assertTrue(queries.get(0).contains("[modified>=1970-01-01T00:00:00Z and (type/id='Requirement')]"));
			SpecItem requirement = index.getIssue("1");
			assertEquals("REQ", requirement.getTypeInfo().getTypeAbbreviation());
			// The link target _b resolves to the visible id 2 of the second item.
			assertEquals("2", requirement.getLinkedSpecItems("Related"));
			// The milliseconds of the requirement's modified element, not of its creation date.
			assertEquals(1704189600000L, requirement.getUpdated());
			SpecItem task = index.getIssue("2");
			// The parent id 7 is taken as given, though no item 7 is in the answer.
			assertEquals("7", task.getLinkedSpecItems("Parent"));
			// Item 2 has a resolution date and no state element.
			assertTrue(task.isClosed());
			assertEquals("Task", task.getType());
		} finally {
			// Zero makes the server stop without waiting for open exchanges.
			server.stop(0);
		}
	}

	/** Returns the value of a private field declared by the synchronizer. */
	private static Object getField(Object target, String name) throws ReflectiveOperationException {
		// Looks only at fields declared by the synchronizer itself, unlike set, which takes the
		// declaring class as an argument.
		Field field = RtcSpecItemSynchronizer.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}
}
