package org.solmerio.engine.index.run;

import java.util.Optional;

/**
 * Settings of the running instance that are handed to the workers and from there to the triggers
 * they execute (e.g. to name backups after the instance). Created from the server configuration.
 */
public class InstanceConfiguration {

	/** The name of the instance. */
	public final String instanceName;

	/** The URL prefix under which the instance is served. */
	public final String urlPrefix;

	/** The HTTP port, if HTTP is configured. */
	public final Optional<Integer> httpPort;

	/** The HTTPS port, if HTTPS is configured. */
	public final Optional<Integer> httpsPort;

	/** Constructor. */
	public InstanceConfiguration(String instanceName, String urlPrefix, Optional<Integer> httpPort,
			Optional<Integer> httpsPort) {
		this.instanceName = instanceName;
		this.urlPrefix = urlPrefix;
		this.httpPort = httpPort;
		this.httpsPort = httpsPort;
	}

	/** Constructor for an instance without name, URL prefix and ports. */
	public InstanceConfiguration() {
		this("", "", Optional.empty(), Optional.empty());
	}
}
