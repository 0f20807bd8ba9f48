package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/** Accepts the files (not directories) with the given extension, compared ignoring case. */
public class FileExtensionFilter implements FileFilter {

	/** The suffix of accepted file names, a dot and the extension, in lower case. */
	private final String suffix;

	/** Constructor. The extension is given without the dot, e.g. "zip". */
	public FileExtensionFilter(String extension) {
		this.suffix = "." + extension.toLowerCase(Locale.ROOT);
	}

	/** {@inheritDoc} */
	@Override
	public boolean accept(File file) {
		return file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(suffix);
	}
}
