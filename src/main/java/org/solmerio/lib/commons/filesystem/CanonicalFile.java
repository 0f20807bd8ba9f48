package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.IOException;

/**
 * A file whose path is always canonical (absolute, without "." or ".." and with symbolic links
 * resolved), so two instances for the same file are equal.
 */
public class CanonicalFile extends File {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Creates the canonical form of the file. */
	public CanonicalFile(File file) throws IOException {
		super(file.getCanonicalPath());
	}

	/** Creates the canonical form of the path. */
	public CanonicalFile(String pathname) throws IOException {
		this(new File(pathname));
	}

	/** Creates the canonical form of the child of the parent. */
	public CanonicalFile(File parent, String child) throws IOException {
		this(new File(parent, child));
	}

	/** Returns the parent as canonical file, or null if there is none. */
	@Override
	public CanonicalFile getParentFile() {
		File parent = super.getParentFile();
		if (parent == null) {
			return null;
		}
		try {
			return new CanonicalFile(parent);
		} catch (IOException e) {
			throw new IllegalStateException("The parent of a canonical file must be canonical: " + parent, e);
		}
	}

	/** Returns the path, which is already canonical; unlike {@link File#getCanonicalPath()} it cannot fail. */
	@Override
	public String getCanonicalPath() {
		return getPath();
	}

	/** Returns whether this is a regular file that can be read. */
	public boolean isReadableFile() {
		return isFile() && canRead();
	}
}
