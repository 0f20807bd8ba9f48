package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeMap;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Information on a container (directory) of resources: its children by name, each with a hash of its content. The
 * hashes of child containers start with {@link #CONTAINER_HASH_PREFIX}.
 */
@ExportToJavaScript
public class ContainerInfo implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** Prefix of the hashes of child containers. */
	public static final String CONTAINER_HASH_PREFIX = "container:";

	/** The uniform path of the container. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The hashes of the children by child name, sorted by name. */
	@JsonProperty("children")
	private final TreeMap<String, String> children = new TreeMap<>();

	/**
	 * The deepest path below this container (relative to it) that is reached by following single children, i.e. the
	 * first descendant with more than one child; empty if this container itself has several children.
	 */
	@JsonProperty("deepestRelativePathWithMoreThanOneChild")
	private String deepestRelativePathWithMoreThanOneChild = "";

	/** Creates an empty container info. */
	public ContainerInfo(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the names of the children (a live view; removing names removes the children). */
	@JsonIgnore
	public Set<String> getChildren() {
		return children.keySet();
	}

	/** Returns the hash of the child, or {@code null} if there is no such child. */
	public String getHash(String childName) {
		return children.get(childName);
	}

	/** Returns whether the child is a container. */
	public boolean childIsAContainer(String childName) {
		String hash = children.get(childName);
		return hash != null && hash.startsWith(CONTAINER_HASH_PREFIX);
	}

	/** Adds or updates a child container with the given hash (the container prefix is added). */
	public void insertOrUpdateChildContainer(String childName, String hash) {
		children.put(childName, CONTAINER_HASH_PREFIX + hash);
	}

	/** Adds or updates a child with the given hash as is. */
	public void insertOrUpdateChildElementWithHash(String childName, String hash) {
		children.put(childName, hash);
	}

	/** Removes the child. */
	public void deleteChild(String childName) {
		children.remove(childName);
	}

	/** Returns whether there are no children. */
	@JsonIgnore
	public boolean isEmpty() {
		return children.isEmpty();
	}

	/** See {@link #deepestRelativePathWithMoreThanOneChild}. */
	public String getDeepestRelativePathWithMoreThanOneChild() {
		return deepestRelativePathWithMoreThanOneChild;
	}

	/** See {@link #deepestRelativePathWithMoreThanOneChild}. */
	public void setDeepestRelativePathWithMoreThanOneChild(String deepestRelativePathWithMoreThanOneChild) {
		this.deepestRelativePathWithMoreThanOneChild = deepestRelativePathWithMoreThanOneChild;
	}
}
