package org.solmerio.engine.service;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.glassfish.jersey.servlet.ServletContainer;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiApplication;
import org.solmerio.engine.service.api.factory.StaticContextFactory;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.handler.StaticServiceContext;

/**
 * The service server: serves the JAX-RS application ({@link ApiApplication})
 * with Jersey on an embedded Jetty, on the HTTP and/or HTTPS port of the
 * configuration and below its URL prefix.
 */
public class ServiceServer {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The server configuration. */
	private final ServerConfiguration configuration;

	/** Constructor. */
	public ServiceServer(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Starts the server in this VM, using the given (already opened) storage.
	 * Returns once the server accepts requests.
	 * 
	 * @throws ServerStartFailedException
	 *             if the server could not be started.
	 */
	public void runEmbedded(StorageLayer storageLayer, ILockProvider lockProvider) throws StorageException {
		StaticContextFactory.setStaticServiceContext(new StaticServiceContext(storageLayer, new SpecificationLoader(),
				configuration.getUrlPrefix(), configuration, lockProvider));
		ServiceRegistry.getInstance().findAndRegisterServices();

		Server server = new Server();
		if (configuration.isHttpConfigured()) {
			ServerConnector httpConnector = new ServerConnector(server);
			httpConnector.setHost(configuration.getBindHostname());
			httpConnector.setPort(configuration.getHttpPort());
			server.addConnector(httpConnector);
		}
		if (configuration.isHttpsConfigured()) {
			server.addConnector(createHttpsConnector(server));
		}

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/" + configuration.getUrlPrefix());
		context.addServlet(new ServletHolder(new ServletContainer(new ApiApplication())), "/*");
		server.setHandler(context);

		try {
			server.start();
		} catch (Exception e) {
			try {
				server.stop();
			} catch (Exception stopException) {
				e.addSuppressed(stopException);
			}
			throw new ServerStartFailedException("Could not start the service server: " + e.getMessage(), e);
		}
		LOGGER.info("Service server started");
	}

	/** Creates the connector for HTTPS, using the key store of the configuration. */
	private ServerConnector createHttpsConnector(Server server) {
		SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
		try {
			sslContextFactory.setKeyStore(configuration.loadHttpsKeyStore());
		} catch (IOException e) {
			throw new ServerStartFailedException("Could not load the HTTPS key store: " + e.getMessage(), e);
		}
		sslContextFactory.setKeyStorePassword(configuration.getKeyStorePassword());
		if (configuration.getCertificateAlias() != null) {
			sslContextFactory.setCertAlias(configuration.getCertificateAlias());
		}
		ServerConnector httpsConnector = new ServerConnector(server, sslContextFactory);
		httpsConnector.setHost(configuration.getBindHostname());
		httpsConnector.setPort(configuration.getHttpsPort());
		return httpsConnector;
	}
}
