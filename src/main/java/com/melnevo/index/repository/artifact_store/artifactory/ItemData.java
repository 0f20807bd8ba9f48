package com.melnevo.index.repository.artifact_store.artifactory;

import java.util.Objects;

/**
 * An item (file or folder) of an artifact store, as returned by an
 * Artifactory AQL query.
 */
public class ItemData {

	/** The name (key) of the repository holding the item. */
	public String repo;

	/** The path of the folder holding the item, relative to the repository. */
	public String path;

	/** The name of the item. */
	public String name;

	/** The type of the item ("file" or "folder"). */
	public String type;

	/** The size of the item in bytes. */
	public long size;

	/** The time of the last modification of the item (ISO 8601). */
	public String modified;

	/** Items are equal if they have the same repository, path and name. */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ItemData)) {
			return false;
		}
		ItemData otherItem = (ItemData) other;
		return Objects.equals(repo, otherItem.repo) && Objects.equals(path, otherItem.path)
				&& Objects.equals(name, otherItem.name);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(repo, path, name);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return repo + ":" + path + "/" + name;
	}
}
