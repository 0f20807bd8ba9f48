package com.melnevo.core.authenticate.base;

import java.util.Objects;

/**
 * A configured server of an authentication tool (e.g. a GitHub organization or a TFS server) together with the name
 * under which it is configured.
 * 
 * @param <T>
 *            the type of the server description.
 */
public class NamedServer<T> {

	/** The name under which the server is configured. */
	private final String name;

	/** The description of the server. */
	private final T description;

	/** Constructor. */
	public NamedServer(String name, T description) {
		this.name = name;
		this.description = description;
	}

	/** @see #name */
	public String getName() {
		return name;
	}

	/** @see #description */
	public T getDescription() {
		return description;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof NamedServer)) {
			return false;
		}
		NamedServer<?> otherServer = (NamedServer<?>) other;
		return Objects.equals(name, otherServer.name) && Objects.equals(description, otherServer.description);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(name, description);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name;
	}
}
