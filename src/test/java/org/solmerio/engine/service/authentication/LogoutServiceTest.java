package org.solmerio.engine.service.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.NewCookie;

import org.glassfish.hk2.api.Factory;
import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ContainerResponse;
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

/** Tests the logout, run by Jersey in the API application over storage in memory. */
class LogoutServiceTest {

	/** Sends a GET for the logout through the application. */
	private static ContainerResponse logout(ApplicationHandler handler) throws Exception {
		ContainerRequest request = new ContainerRequest(URI.create("http://localhost/"),
				URI.create("http://localhost/logout"), "GET", null, new MapPropertiesDelegate(), null);
		return handler.apply(request).get();
	}

	/**
	 * Logout needs no login and redirects to the login page with a cookie that removes the session cookie. (With a
	 * session cookie, authentication reads the servlet request, which only a servlet container provides.)
	 */
	@Test
	void redirectsToLoginAndRemovesSessionCookie() throws Exception {
		StorageCacheRegistry.registerGlobalCacheFactory(PermissionCache::new);
		StorageCacheRegistry.registerGlobalCacheFactory(ProjectIndex.AliasCache::new);
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		storageLayer.saveGlobalIndexSchema(new IndexSchema());
		StaticServiceContext context = new StaticServiceContext(storageLayer, null, "/",
				ServerConfiguration.defaultConfiguration(), null);
		ApplicationHandler handler = new ApplicationHandler(new ApiApplication(new Factory<IStaticServiceContext>() {
			@Override
			public IStaticServiceContext provide() {
				return context;
			}

			@Override
			public void dispose(IStaticServiceContext instance) {
				// nothing to release
			}
		}));

		ContainerResponse response = logout(handler);
		assertEquals(303, response.getStatus());
		assertTrue(response.getHeaderString(HttpHeaders.LOCATION).endsWith("login.html"));
		NewCookie removal = response.getCookies().values().iterator().next();
		assertEquals(0, removal.getMaxAge());
	}
}
