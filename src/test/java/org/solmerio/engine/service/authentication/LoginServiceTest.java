package org.solmerio.engine.service.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.glassfish.hk2.api.Factory;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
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
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.service.api.ApiApplication;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.handler.IStaticServiceContext;
import org.solmerio.engine.service.handler.StaticServiceContext;
import org.solmerio.engine.service.permissions.PermissionCache;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.PermissionUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Tests the sign-in with user name and password, the session cookie and the access key for basic authentication,
 * run by Jersey in the API application over storage in memory that holds the administrator "admin" with the password
 * "admin".
 */
public class LoginServiceTest {

	/** The application over the storage. */
	private static ApplicationHandler handler;

	/**
	 * Creates the storage with the administrator and the application. Authentication by session cookie reads the
	 * (here GET) method of the servlet request, which is bound here.
	 */
	@BeforeAll
	static void createApplication() throws Exception {
		handler = createApplication(createStorage(new User("admin", "Ad", "Min", "",
				new HashedStoredPasswordAuthenticator().generateNewAuthenticator("admin"))));
	}

	/** Returns a new storage in memory in which the given user is instance administrator. */
	public static StorageLayer createStorage(User admin) throws Exception {
		EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.createKey("test"));
		StorageCacheRegistry.registerGlobalCacheFactory(PermissionCache::new);
		StorageCacheRegistry.registerGlobalCacheFactory(ProjectIndex.AliasCache::new);
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		storageLayer.saveGlobalIndexSchema(new IndexSchema());
		UserGroup admins = new UserGroup("Administrators");
		admins.addUser(admin);
		admin.addGroup(admins);
		storageLayer.openGlobalIndex(UserIndex.class).setUsersWithoutUserLimitCheck(List.of(admin), broker);
		storageLayer.openGlobalIndex(UserGroupIndex.class).setGroup(admins);
		PermissionIndex permissionIndex = storageLayer.openGlobalIndex(PermissionIndex.class);
		PermissionUtils.createDefaultRoles(permissionIndex);
		PermissionUtils.assignAdminPermissions(admins, permissionIndex);
		return storageLayer;
	}

	/** Returns the API application over the storage; its servlet request has the method GET and no parameters. */
	public static ApplicationHandler createApplication(StorageLayer storageLayer) throws Exception {
		StaticServiceContext context = new StaticServiceContext(storageLayer, null, "/",
				ServerConfiguration.defaultConfiguration(), null);
		ApiApplication application = new ApiApplication(new Factory<IStaticServiceContext>() {
			@Override
			public IStaticServiceContext provide() {
				return context;
			}

			@Override
			public void dispose(IStaticServiceContext instance) {
				// nothing to release
			}
		});
		HttpServletRequest servletRequest = (HttpServletRequest) Proxy.newProxyInstance(
				LoginServiceTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, arguments) -> method.getName().equals("getParameterMap") ? Map.of() : "GET");
		application.register(new AbstractBinder() {
			@Override
			protected void configure() {
				bind(servletRequest).to(HttpServletRequest.class);
			}
		});
		return new ApplicationHandler(application);
	}

	/** Sends the request with the method to the path with the given headers (name, value, ...) and form body. */
	public static ContainerResponse send(ApplicationHandler handler, String method, String path, String form,
			String... headers) throws Exception {
		ContainerRequest request = new ContainerRequest(URI.create("http://localhost/"),
				URI.create("http://localhost/" + path), method, null, new MapPropertiesDelegate(), null);
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		if (form != null) {
			request.header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_FORM_URLENCODED);
			request.setEntityStream(new ByteArrayInputStream(form.getBytes(StandardCharsets.UTF_8)));
		}
		return handler.apply(request).get();
	}

	/** Returns the basic authentication header value of the user name and the access key. */
	public static String basicAuth(String username, String accessKey) {
		return "Basic " + Base64.getEncoder().encodeToString((username + ":" + accessKey).getBytes());
	}

	/**
	 * A wrong password is refused; the right one gives the session cookie, which authenticates the user and lets him
	 * create an access key, with which a REST client authenticates by basic authentication.
	 */
	@Test
	void signsInWithPasswordAndGetsAccessKey() throws Exception {
		ContainerResponse refused = send(handler, "POST", "login", "username=admin&password=wrong");
		assertEquals(401, refused.getStatus());
		assertNull(refused.getHeaderString(HttpHeaders.SET_COOKIE));
		assertEquals(401, send(handler, "GET", "users/admin", null, "Authorization", basicAuth("admin", "admin"))
				.getStatus());

		ContainerResponse signedIn = send(handler, "POST", "login", "username=admin&password=admin");
		assertEquals(200, signedIn.getStatus());
		String cookie = signedIn.getHeaderString(HttpHeaders.SET_COOKIE).split(";")[0];
		assertEquals("admin", ((User) send(handler, "GET", "users/:current", null, "Cookie", cookie).getEntity())
				.getUsername());

		ContainerResponse key = send(handler, "POST", "users/admin/access-key", null, "Cookie", cookie,
				"X-Requested-By", cookie);
		assertEquals(200, key.getStatus());
		assertEquals(200, send(handler, "GET", "users/admin", null, "Authorization",
				basicAuth("admin", (String) key.getEntity())).getStatus());
	}

	/** The session cookie of a sign-in is hidden from the scripts of the page. */
	@Test
	void sessionCookieIsHttpOnly() throws Exception {
		ContainerResponse signedIn = send(handler, "POST", "login", "username=admin&password=admin");
		assertEquals(true, signedIn.getHeaderString(HttpHeaders.SET_COOKIE).contains("HttpOnly"));
	}
}
