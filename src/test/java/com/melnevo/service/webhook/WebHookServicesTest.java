package com.melnevo.service.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;
import com.melnevo.index.repository.git.gitlab.GitLabMergeRequestUpdateTrigger;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.run.worker.RecordingLogger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.api.factory.ServiceProfilingFactory;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.handler.StaticServiceContext;
import org.solmerio.engine.service.permissions.PermissionCache;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Tests the web hooks of the code collaboration platforms as the service handler runs them: found in the service
 * registry and called anonymously, over storage in memory with project "p", which knows repository "group/known".
 */
class WebHookServicesTest {

	/** The message broker of the storage layer. */
	private final LocalMessageBroker broker = new LocalMessageBroker();

	/** The storage layer in memory. */
	private final StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
			StorageCacheRegistry.createCacheProvider(broker), broker);

	/** Registers the caches and the services, and sets the key of encrypted stores (such as the installations). */
	@BeforeAll
	static void registerCachesAndServices() throws Exception {
		EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.createKey("test"));
		StorageCacheRegistry.registerGlobalCacheFactory(PermissionCache::new);
		StorageCacheRegistry.registerGlobalCacheFactory(ProjectIndex.AliasCache::new);
		ServiceRegistry.getInstance().findAndRegisterServices();
	}

	/** Creates project "p" with a connector for repository "group/known". */
	@BeforeEach
	void createProject() throws Exception {
		storageLayer.saveGlobalIndexSchema(new IndexSchema());
		storageLayer.saveProjectIndexSchema("p", new IndexSchema());
		storageLayer.openGlobalIndex(ProjectIndex.class).setProject(new ProjectInfo("p", "p"));
		ProjectConfiguration configuration = new ProjectConfiguration("p", "p", "default");
		ConnectorConfiguration connector = new ConnectorConfiguration("GitLab", "gitlab");
		connector.setOptionValue("Repository name", "group/known");
		configuration.addConnector(connector);
		storageLayer.openProjectStorageSystem("p").openProjectIndex(MetaIndex.class, null).setValue(configuration,
				ProjectConfiguration.class);
	}

	/** Calls the global service with the id with a POST of the target, headers and content, returns the answer. */
	private String post(String id, String target, Map<String, String> headers, String content) throws Exception {
		ISolmeRioService service = ServiceRegistry.getInstance().getService(ESolmeRioServiceScope.GLOBAL, id)
				.getDeclaredConstructor().newInstance();
		service.init(new StaticServiceContext(storageLayer, null, "/", ServerConfiguration.defaultConfiguration(), null)
				.constructServiceInfo(null, null, new ServiceProfilingFactory().provide(), new RecordingLogger(), false));
		return new String(service.process(new HttpQuery(EHttpMethod.POST, target, Map.of(), headers, Map.of(), content,
				new PairList<>())).getPayload(), StandardCharsets.UTF_8);
	}

	/** Returns and removes the jobs scheduled for project "p". */
	private List<JobDescriptor> takeJobs() throws Exception {
		return IndexUtils.openProgressIndex("p", storageLayer)
				.<JobDescriptor> createDistributedDurableList("externallyScheduledJobs", broker).getAllAndClear();
	}

	/**
	 * A merge request event schedules the update trigger in the projects that know the repository (in any case) and
	 * is answered with success for a repository no project knows; a request without event is a bad request.
	 */
	@Test
	void gitLabHookSchedulesUpdatesOfKnownRepositories() throws Exception {
		String event = "{\"project\":{\"path_with_namespace\":\"%s\"},\"object_attributes\":{\"iid\":5}}";
		assertEquals("success", post("gitlab-hook", "", Map.of("X-Gitlab-Event", "Merge Request Hook"),
				String.format(event, "group/unknown")));
		assertTrue(takeJobs().isEmpty());

		assertEquals("success", post("gitlab-hook", "", Map.of("X-Gitlab-Event", "Merge Request Hook"),
				String.format(event, "Group/Known")));
		List<JobDescriptor> jobs = takeJobs();
		assertEquals(1, jobs.size());
		assertEquals(GitLabMergeRequestUpdateTrigger.class.getName(), jobs.get(0).getTriggerName());
		assertEquals("Group/Known#:#5", jobs.get(0).getParameter());

		assertThrows(BadRequestException.class, () -> post("gitlab-hook", "", Map.of(), "{}"));
	}

	/** A pull request event of a repository that no project knows is answered with success. */
	@Test
	void bitbucketServerHookAnswersUnknownRepositories() throws Exception {
		assertEquals("success", post("bitbucket-server-hook", "", Map.of("X-Event-Key", "pr:opened"),
				"{\"pullRequest\":{\"id\":7,\"toRef\":{\"repository\":{\"slug\":\"repo\",\"project\":{\"key\":\"PRJ\"}}}}}"));
		assertTrue(takeJobs().isEmpty());
	}

	/**
	 * A ping is answered without configured GitHub application, other events need one; installations are recorded
	 * and a pull request event of a repository that no project knows is answered with "ok".
	 */
	@Test
	void gitHubHookNeedsApplicationAndAnswersUnknownRepositories() throws Exception {
		assertEquals("ok", post("github-hook", "", Map.of("X-GitHub-Event", "ping"), "{}"));
		String pullRequest = "{\"action\":\"opened\",\"number\":3,\"repository\":{\"full_name\":\"org/unknown\"}}";
		assertThrows(BadRequestException.class,
				() -> post("github-hook", "", Map.of("X-GitHub-Event", "pull_request"), pullRequest));

		GitHubApplicationDescription application = new GitHubApplicationDescription();
		application.appId = "1";
		application.privateKey = "key";
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_OPTION_CATEGORY,
				"auth.github.application", null, application, storageLayer.openGlobalIndex(ServerOptionIndex.class));
		assertEquals("ok", post("github-hook", "", Map.of("X-GitHub-Event", "installation"),
				"{\"action\":\"created\",\"installation\":{\"id\":42,\"account\":{\"login\":\"org\"}}}"));
		assertEquals(42, storageLayer.openGlobalIndex(GitHubInstallationIndex.class)
				.getInstallationForOrganization("org").getAsLong());
		assertEquals("ok", post("github-hook", "", Map.of("X-GitHub-Event", "pull_request"), pullRequest));
		assertTrue(takeJobs().isEmpty());
	}

	/**
	 * The installation of the Bitbucket application is recorded; web hook events need a token signed with the
	 * installation's secret, and one of a repository that no project knows is answered with "ok".
	 */
	@Test
	void bitbucketApplicationChecksTokensAndAnswersUnknownRepositories() throws Exception {
		String secret = "a-shared-secret-of-at-least-thirty-two-bytes";
		assertEquals("ok", post("bitbucket-app/", "installed", Map.of(), "{\"key\":\"melnevo\",\"clientKey\":\"client\","
				+ "\"sharedSecret\":\"" + secret + "\",\"principal\":{\"username\":\"ws\"}}"));
		assertEquals(1, storageLayer.openGlobalIndex(BitbucketCloudInstallationIndex.class).getAllInstallations().size());

		String event = "{\"data\":{\"pullrequest\":{\"id\":3},\"repository\":{\"full_name\":\"ws/unknown\"}}}";
		assertEquals("ok", post("bitbucket-app/", "web-hook", Map.of("X-Event-Key", "pullrequest:created",
				"Authorization", "JWT " + token("client", secret)), event));
		assertTrue(takeJobs().isEmpty());
		assertThrows(BadRequestException.class, () -> post("bitbucket-app/", "web-hook", Map.of("X-Event-Key",
				"pullrequest:created", "Authorization", "JWT " + token("client", secret.toUpperCase())), event));
	}

	/** Returns a token of the issuer signed with the secret. */
	private static String token(String issuer, String secret) throws Exception {
		SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), new JWTClaimsSet.Builder().issuer(issuer)
				.expirationTime(new Date(System.currentTimeMillis() + 60_000)).build());
		jwt.sign(new MACSigner(secret));
		return jwt.serialize();
	}
}
