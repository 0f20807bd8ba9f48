/*
 * Checks the request guards of a finding-descriptor creation service through a small subclass that
 * reads one rule per report line. The test builds storage in memory with a permission index that
 * makes admin the owner of two profile names, but it stores only one of those profiles. It then
 * drives the service through call, which initialises a fresh service with a static context and
 * wraps the report as a multipart part named "report". Each bad request must throw, and afterwards
 * the tool's external finding descriptions file must not exist.
 */
package com.melnevo.service.findings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.configuration.tools.ExternalAnalysisFindingsConfiguration;
import com.melnevo.index.upload.IExternalToolRule;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.worker.RecordingLogger;
import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.service.api.factory.ServiceProfilingFactory;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.handler.StaticServiceContext;
import org.solmerio.engine.service.permissions.PermissionCache;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.PermissionUtils;
import org.solmerio.engine.service.permissions.RoleChange;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;

/** Tests the base of the services that add the rules of external tools as finding descriptions to a profile. */
class FindingDescriptorCreationServiceBaseTest {

	/** A rule with an ID and a short description. */
	private record Rule(String getId, String getShortDescription) implements IExternalToolRule {

		@Override
		public String getFullDescription() {
			return null;
		}

		@Override
		public EFindingEnablement getFindingEnablement() {
			return EFindingEnablement.YELLOW;
		}
	}

	/** A service reading reports with one rule "id;description" per line. */
	private static class LineRuleService extends FindingDescriptorCreationServiceBase<Rule> {

		@Override
		protected void parseReport(String reportContent, Map<String, Rule> rules) throws SolmeRioException {
			// Splits on newlines and then on ';', so "a;A" yields the rule with id "a" and
			// description "A". A line without ';' makes parts[1] throw
			// ArrayIndexOutOfBoundsException, and a repeated id replaces the earlier rule in the
			// map.
			for (String line : reportContent.split("\n")) {
				String[] parts = line.split(";");
				rules.put(parts[0], new Rule(parts[0], parts[1]));
			}
		}

		@Override
		protected EAnalysisTool getTool() {
			// The same tool is listed in the stored profile's tools and is used in the file check
			// at the end of the test.
			return EAnalysisTool.TSLINT;
		}

		@Override
		protected String getAnalysisGroupName() {
			return "Ext";
		}
	}

	/** Registers the permission cache. */
	@BeforeAll
	static void registerCaches() {
		// Registered once for the class, ahead of the test's createCacheProvider call that builds
		// the storage layer's caches.
		StorageCacheRegistry.registerGlobalCacheFactory(PermissionCache::new);
		StorageCacheRegistry.registerGlobalCacheFactory(ProjectIndex.AliasCache::new);
	}

	/** Calls the service as the user with the method, the profile parameter and the report. */
	private static void call(StorageLayer storageLayer, User user, EHttpMethod method, String profile, String report)
			throws Exception {
		// A new service for each call, with the given user as the caller of its service info.
		LineRuleService service = new LineRuleService();
		service.init(new StaticServiceContext(storageLayer, null, "/", ServerConfiguration.defaultConfiguration(), null)
				.constructServiceInfo(null, user, new ServiceProfilingFactory().provide(), new RecordingLogger(), false));
		PairList<String, LazyMultiPartContent> reports = new PairList<>();
		// A null report sends no multipart entries at all, which is how the request without a
		// report is built.
		if (report != null) {
			reports.add("report", new LazyMultiPartContent(report.getBytes(StandardCharsets.UTF_8)));
		}
		// The profile is the single value of the "analysis-profile" parameter; the request target
		// is empty.
		service.process(new HttpQuery(method, "", Map.of("analysis-profile", new String[] { profile }), Map.of(),
				Map.of(), null, reports));
	}

	/**
	 * Only POSTs of users who may edit the profile are processed, and only for an existing profile with at least one
	 * report; each of these is rejected before a rule is read or a file is written.
	 */
	@Test
	void rejectsInvalidRequests() throws Exception {
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		storageLayer.saveGlobalIndexSchema(new IndexSchema());
		User admin = new User("admin", "Ad", "Min", "admin@example.org", null);
		// Both names get admin as owner, so the "none" request passes the permission check and
		// fails only because no such profile is stored.
		for (String profile : new String[] { "prof", "none" }) {
			storageLayer.openGlobalIndex(PermissionIndex.class).changeBasicRoleAssignments(
					EBasicPermissionScope.ANALYSIS_PROFILES, profile, new RoleChange(
							PermissionUtils.createSubject(ESubjectType.USER, "admin"), EBasicRole.OWNER.getReadableName()));
		}
		// Only "prof" is stored, with no languages and TSLINT as its only tool.
		storageLayer.openGlobalIndex(AnalysisProfileIndex.class).setValue("prof",
				new AnalysisProfile("prof", Set.of(), Set.of(EAnalysisTool.TSLINT)));

		// The request is valid apart from using GET, so it tests the method check alone.
		assertThrows(MethodNotSupportedException.class, () -> call(storageLayer, admin, EHttpMethod.GET, "prof", "a;A"));
		// bob holds no role on "prof", so his POST is rejected as unauthorised.
		assertThrows(UnauthorizedException.class, () -> call(storageLayer, new User("bob", "B", "B", "b@x", null),
				EHttpMethod.POST, "prof", "a;A"));
		assertThrows(BadRequestException.class, () -> call(storageLayer, admin, EHttpMethod.POST, "none", "a;A"));
		assertThrows(BadRequestException.class, () -> call(storageLayer, admin, EHttpMethod.POST, "prof", null));
		// Shows that none of the four requests created the descriptions file of the tool.
		assertTrue(!ExternalAnalysisFindingsConfiguration.getExternalFindingDescriptionsFile(EAnalysisTool.TSLINT)
				.exists());
	}
}
