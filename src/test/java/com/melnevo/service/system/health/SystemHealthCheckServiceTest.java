package com.melnevo.service.system.health;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;

import org.glassfish.hk2.api.Factory;
import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ContainerResponse;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.service.api.ApiApplication;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.handler.IStaticServiceContext;
import org.solmerio.engine.service.handler.StaticServiceContext;
import org.solmerio.engine.service.permissions.PermissionCache;

/** Tests the health check service, run by Jersey in the API application over storage in memory, without login. */
class SystemHealthCheckServiceTest {

	/** The application, with a static service context over storage in memory. */
	private static ApplicationHandler handler;

	/** Registers the caches and creates the application. */
	@BeforeAll
	static void createApplication() throws Exception {
		StorageCacheRegistry.registerGlobalCacheFactory(PermissionCache::new);
		StorageCacheRegistry.registerGlobalCacheFactory(ProjectIndex.AliasCache::new);
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		storageLayer.saveGlobalIndexSchema(new IndexSchema());
		StaticServiceContext context = new StaticServiceContext(storageLayer, null, "/",
				ServerConfiguration.defaultConfiguration(), null);
		handler = new ApplicationHandler(new ApiApplication(new Factory<IStaticServiceContext>() {
			@Override
			public IStaticServiceContext provide() {
				return context;
			}

			@Override
			public void dispose(IStaticServiceContext instance) {
				// nothing to release
			}
		}));
	}

	/** Sends a GET for the health check with the query and returns the status and entity. */
	private static String get(String query) throws Exception {
		ContainerRequest request = new ContainerRequest(URI.create("http://localhost/"),
				URI.create("http://localhost/api/health-check" + query), "GET", null, new MapPropertiesDelegate(), null);
		ContainerResponse response = handler.apply(request).get();
		return response.getStatus() + " " + response.getEntity();
	}

	/**
	 * All checks run by default and the summary names the worst status; a missing licence is reported; the checks
	 * can be chosen by name in any case, only critical results can be asked for, and an unknown check is a bad
	 * request.
	 */
	@Test
	void reportsChosenChecksAndWorstStatus() throws Exception {
		String all = get("");
		assertTrue(all.startsWith("200 Status summary: "), all);
		assertTrue(all.contains("\nDISK ") && all.contains("\nLICENSE ") && all.contains("No valid license found!"), all);

		String disk = get("?check=disk");
		assertTrue(disk.contains("\nDISK ") && !disk.contains("LICENSE"), disk);

		String critical = get("?critical-only=true");
		assertTrue(critical.contains("LICENSE") && !critical.contains("DISK"), critical);

		assertEquals("400", get("?check=nope").split(" ")[0]);
	}
}
