package org.solmerio.engine.index.run.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.license.HeldLicense;
import org.solmerio.engine.index.run.scheduling.SchedulingData;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.api.factory.ServiceProfilingFactory;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.handler.StaticServiceContext;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.PairList;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * A pre-commit upload to a Git project analysed behind the licence is analysed by the worker loop as a commit on the
 * user's precommit branch, whose finding delta against the parent commit the pre-commit service answers.
 */
class PreCommitAnalysisTest {

	/** A Java class whose method compares arrays by equals(), which the checks report in line 3. */
	private static final String EQUALS = "class %s {\n\tboolean f(int[] a, int[] b) {\n\t\treturn a.equals(b);\n\t}\n}\n";

	/**
	 * The upload fixes the finding of A.java, brings one into B.java and changes the line of C.java's: the service
	 * answers the finding that it adds, the one in changed code and the one that it removes; an upload naming no file is
	 * refused. The dataflow analysis writes findings too, so the tracker runs once for each writer's delta of a commit:
	 * the churn list of the commit holds the findings of both runs. The upload's files that the repository would not
	 * include (excluded by its code patterns, or of a profile language that the licence leaves out) are not stored. A
	 * second upload is retrieved once, after the rollback of the first, and answered.
	 */
	@Test
	void uploadIsAnalysedAgainstItsParent(@TempDir File temp) throws Exception {
		HeldLicense.hold(ELanguage.JAVA);
		try {
			String fixed = EQUALS.replace("a.equals(b)", "a == b");
			File repository = RepositoryContentStoresTest.createRepository(temp, new String[] { "A.java",
					String.format(EQUALS, "A"), "B.java", String.format(fixed, "B"), "C.java", String.format(EQUALS, "C") });
			StorageLayer storageLayer = GitProjectChangeRetrievalTest.createStorageLayer();
			AnalysisProfile profile = ProcessorTriggersTest.profile(EnumSet.of(ELanguage.JAVA, ELanguage.CPP),
					Set.of());
			QualityIndicator correctness = new QualityIndicator("Correctness");
			AnalysisGroup group = new AnalysisGroup("Correctness");
			group.setOptionValue("Calling equals()/toString() on array", "YELLOW");
			correctness.addGroup(group);
			AnalysisGroup nullPointer = new AnalysisGroup("Null pointer dereference");
			nullPointer.setOptionValue("Null pointer dereference", "RED");
			correctness.addGroup(nullPointer);
			profile.addQualityIndicator(correctness);
			GitProjectChangeRetrievalTest.createProjectThroughProjectCreator(storageLayer, repository, "", profile,
					"gen/**");
			SchedulingData schedulingData = GitProjectChangeRetrievalTest.createSchedulingData(storageLayer);
			List<String> triggers = new ArrayList<>();
			GitProjectChangeRetrievalTest.runMinutes(schedulingData, storageLayer, triggers, 1, 2, 0);
			String parent = "main:" + GitProjectChangeRetrievalTest.TIME;
			assertEquals(List.of("A.java:3", "C.java:3"), locations(AnalysisOnFileSystemProjectTest.query(storageLayer,
					GitProjectChangeRetrievalTest.PROJECT, "finding-churn-list/", parent).get("addedFindings")));
			assertEquals("__precommit__admin", put(storageLayer, parent, Map.of("uniformPathToContentMap",
					Map.of("A.java", String.format(fixed, "A"), "B.java", String.format(EQUALS, "B"), "C.java",
							String.format(EQUALS, "C").replace("a.equals(b)", "a.equals(b) || a == b"), "gen/D.java",
							String.format(EQUALS, "D"), "e.cpp", "void e() {}\n"))));
			GitProjectChangeRetrievalTest.runMinutes(schedulingData, storageLayer, triggers, 3, 4, 0);
			assertEquals(List.of("addedFindings B.java:3", "findingsInChangedCode C.java:3", "removedFindings A.java:3"),
					delta(storageLayer));
			assertEquals("[\"A.java\", \"B.java\", \"C.java\"]", AnalysisOnFileSystemProjectTest.query(storageLayer,
					GitProjectChangeRetrievalTest.PROJECT, "content", "", "recursive", "true", "t",
					"__precommit__admin:HEAD").findValues("uniformPath").toString());
			assertThrows(BadRequestException.class, () -> put(storageLayer, parent, Map.of()));

			triggers.clear();
			put(storageLayer, parent, Map.of("uniformPathToContentMap", Map.of("A.java", String.format(fixed, "A"))));
			GitProjectChangeRetrievalTest.runMinutes(schedulingData, storageLayer, triggers, 5, 5, 0);
			List<String> order = new ArrayList<>();
			for (String trigger : triggers.subList(0, triggers.indexOf("PreCommitContentUpdater COMPLETED_SUCCESSFULLY"))) {
				if (trigger.contains("Rollback") || trigger.startsWith("PreCommit")) {
					order.add(trigger.substring(trigger.lastIndexOf('.') + 1, trigger.indexOf(' ')));
				}
			}
			assertEquals(List.of("RollbackTrigger", "PreCommitUploadChangeRetriever"), order);
			assertEquals(List.of("removedFindings A.java:3"), delta(storageLayer));
		} finally {
			HeldLicense.release();
		}
	}

	/** Returns the findings (kind and location) that GET pre-commit answers. */
	private static List<String> delta(StorageLayer storageLayer) throws Exception {
		JsonNode delta = AnalysisOnFileSystemProjectTest.query(storageLayer, GitProjectChangeRetrievalTest.PROJECT,
				"pre-commit", "");
		List<String> findings = new ArrayList<>();
		for (String kind : List.of("addedFindings", "findingsInChangedCode", "removedFindings")) {
			for (String location : locations(delta.get(kind))) {
				findings.add(kind + " " + location);
			}
		}
		return findings;
	}

	/** Returns the locations ("path:line") of the findings, sorted. */
	private static List<String> locations(JsonNode findings) {
		List<String> locations = new ArrayList<>();
		for (JsonNode finding : findings) {
			locations.add(finding.at("/location/uniformPath").asText() + ":" + finding.at("/location/rawStartLine").asInt());
		}
		Collections.sort(locations);
		return locations;
	}

	/** Uploads the data (as JSON) to the pre-commit service of the project as the administrator; returns the answer. */
	private static String put(StorageLayer storageLayer, String parent, Map<String, Object> data) throws Exception {
		ISolmeRioService service = ServiceRegistry.getInstance().getService(ESolmeRioServiceScope.PROJECT, "pre-commit")
				.getDeclaredConstructor().newInstance();
		service.init(new StaticServiceContext(storageLayer, null, "/", ServerConfiguration.defaultConfiguration(), null)
				.constructServiceInfo(GitProjectChangeRetrievalTest.PROJECT, AnalysisOnFileSystemProjectTest.ADMIN,
						new ServiceProfilingFactory().provide(), new RecordingLogger(), false));
		return new String(service.process(new HttpQuery(EHttpMethod.PUT, parent, Map.of(), Map.of(), Map.of(),
				new ObjectMapper().writeValueAsString(data), new PairList<>())).getPayload());
	}
}
