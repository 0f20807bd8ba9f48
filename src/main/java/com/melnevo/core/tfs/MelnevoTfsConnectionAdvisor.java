package com.melnevo.core.tfs;

import com.microsoft.tfs.core.config.DefaultConnectionAdvisor;

import javax.net.ssl.SSLContext;

/**
 * The advisor that configures Melnevo's connections to TFS servers. It carries the SSL context to use for the
 * connections (e.g. one that trusts all certificates, if certificate checks are switched off).
 */
public class MelnevoTfsConnectionAdvisor extends DefaultConnectionAdvisor {

	/** The singleton instance. */
	private static final MelnevoTfsConnectionAdvisor INSTANCE = new MelnevoTfsConnectionAdvisor();

	/** The SSL context for the connections, or <code>null</code> for the default one. */
	private static volatile SSLContext sslContext;

	/** Returns the singleton instance. */
	public static MelnevoTfsConnectionAdvisor getInstance() {
		return INSTANCE;
	}

	/** Sets the SSL context used for all connections created afterwards. */
	public static void overwriteSslContext(SSLContext context) {
		sslContext = context;
	}

	/** Returns the SSL context for the connections, or <code>null</code> for the default one. */
	public SSLContext getSslContext() {
		return sslContext;
	}
}
