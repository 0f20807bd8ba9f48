package com.melnevo.index.repository.git;

import java.util.Locale;
import java.util.Optional;

/**
 * The protocols by which Git repositories can be accessed. The URL of a repository starts with the lower-case name of
 * its protocol followed by {@code ://}.
 */
public enum EGitProtocol {

	/** A repository in the local file system. */
	FILE,

	/** The plain Git protocol, without authentication. */
	GIT,

	/** HTTP. */
	HTTP,

	/** HTTPS. */
	HTTPS,

	/** SSH. */
	SSH;

	/** Returns the protocol of the given repository URL, if it is one of the known protocols. */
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
