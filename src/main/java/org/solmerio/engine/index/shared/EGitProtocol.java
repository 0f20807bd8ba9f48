package org.solmerio.engine.index.shared;

import java.util.Locale;
import java.util.Optional;

/** The protocols by which a Git repository can be accessed; the name (lower case) is the URL scheme. */
public enum EGitProtocol {

	/** A repository in the local file system. */
	FILE,

	/** The native Git protocol. */
	GIT,

	/** HTTP. */
	HTTP,

	/** HTTPS. */
	HTTPS;

	/** Returns the protocol of the given URL by its scheme, or an empty optional for an unknown scheme. */
	public static Optional<EGitProtocol> fromUrl(String url) {
		String lowerCaseUrl = url.toLowerCase(Locale.ROOT);
		for (EGitProtocol protocol : values()) {
			if (lowerCaseUrl.startsWith(protocol.name().toLowerCase(Locale.ROOT) + "://")) {
				return Optional.of(protocol);
			}
		}
		return Optional.empty();
	}
}
