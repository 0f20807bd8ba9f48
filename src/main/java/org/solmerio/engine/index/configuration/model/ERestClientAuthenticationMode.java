package org.solmerio.engine.index.configuration.model;

/**
 * How a REST client authenticates at a server.
 */
public enum ERestClientAuthenticationMode {

	/** HTTP basic authentication, sent after the server asked for it. */
	BASIC("basic"),

	/**
	 * HTTP basic authentication, sent with every request without waiting for a challenge. For
	 * servers where {@link #BASIC} does not work.
	 */
	BASIC_FALLBACK("basic-fallback");

	/** The identifier stored in connector options. */
	private final String id;

	/** Constructor. */
	ERestClientAuthenticationMode(String id) {
		this.id = id;
	}

	/** Returns the identifier stored in connector options. */
	public String getId() {
		return id;
	}

	/**
	 * Returns the mode for the given identifier or constant name (ignoring case). An empty value
	 * gives the default mode {@link #BASIC}.
	 *
	 * @throws IllegalArgumentException
	 *             if no mode matches
	 */
	public static ERestClientAuthenticationMode fromId(String id) {
		if (id == null || id.trim().isEmpty()) {
			return BASIC;
		}
		for (ERestClientAuthenticationMode mode : values()) {
			if (mode.id.equalsIgnoreCase(id.trim()) || mode.name().equalsIgnoreCase(id.trim())) {
				return mode;
			}
		}
		throw new IllegalArgumentException("Unknown REST client authentication mode: " + id);
	}
}
