package org.solmerio.engine.service.shared.client;

import org.solmerio.engine.service.shared.ServiceUtils;

/** Creates the URIs of the REST API of a server. */
public class ServiceClientUris {

	/** The path prefix of the REST API. */
	private static final String API_PREFIX = "api/";

	/** Returns the URI of the global REST API resource with the given path on the server. */
	public static String getGlobal(String path, ServerDetails serverDetails) {
		String relativePath = path;
		while (relativePath.startsWith("/")) {
			relativePath = relativePath.substring(1);
		}
		return ServiceUtils.padSlash(serverDetails.getUrl()) + API_PREFIX + relativePath;
	}
}
