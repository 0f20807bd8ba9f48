package org.solmerio.engine.index.repository.filesystem;

import java.io.Serializable;

/** The cached state of a file of a file system repository: its path, content and modification time. */
public class FileSystemCacheEntry implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The path relative to the repository directory. */
	private final String path;

	/** The content. */
	private final byte[] contents;

	/** The time of the last modification of the file. */
	private final long lastModified;

	/** Creates an entry. */
	public FileSystemCacheEntry(String path, byte[] contents, long lastModified) {
		this.path = path;
		this.contents = contents;
		this.lastModified = lastModified;
	}

	/** Returns the path relative to the repository directory. */
	public String getPath() {
		return path;
	}

	/** Returns the content. */
	public byte[] getContents() {
		return contents;
	}

	/** Returns the time of the last modification. */
	public long getLastModified() {
		return lastModified;
	}
}
