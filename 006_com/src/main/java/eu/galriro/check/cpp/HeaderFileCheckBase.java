package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;

import java.io.File;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Base class for CheckImplementations that handle only header files for C and
 * C++.
 */
public abstract class HeaderFileCheckBase extends CheckImplementationBase {

	/** Header file extensions. */
	private static final Set<String> HEADER_EXTENSIONS = CollectionUtils.asHashSet("h", "hh", "hpp", "hxx");

	/**
	 * Executes the header check, if the file is a header file.
	 */
	@Override
	public void execute() throws CheckException {

		// Subclasses never run on files that are not headers.
		if (isHeader(context.getUniformPath())) {
			executeHeaderCheck();
		}
	}

	/**
	 * Subclasses have to implement this method to implement the check logic. At the
	 * time of this method being executed it is already made sure that the file is a
	 * header file.
	 */
	public abstract void executeHeaderCheck() throws CheckException;

	/**
	 * Returns whether the given file is a header. This checks the file extension.
	 */
	public static boolean isHeader(String uniformPath) {
		// The comparison ignores case, so `Foo.H` and `foo.HPP` count. A missing extension means
		// the file is not a header.
		String extension = FileSystemUtils.getFileExtension(new File(uniformPath));
		return extension != null && HEADER_EXTENSIONS.contains(extension.toLowerCase());
	}

}
