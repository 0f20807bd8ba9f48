package org.solmerio.engine.commons.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * A processor that writes file contents to a temporary directory of the execution, so that
 * external tools can read them from disk.
 */
@ASolmeRioProcessor(description = "Writes file contents to a temporary directory on disk.")
public class FileToDiskWriter extends SolmeRioProcessorBase {

	/** Returns this writer, so other processors can use it. */
	@Override
	public FileToDiskWriter process() {
		return this;
	}

	/**
	 * Writes each content as UTF-8 to a file at its uniform path below a new temporary directory
	 * and returns the absolute paths of the files, in the order of the input.
	 */
	public List<String> writeFilesToTemporaryLocation(PairList<String, String> uniformPathsAndContents)
			throws IOException {
		File directory = getProcessorInfo().getTempFile("files", "");
		FileSystemUtils.ensureDirectoryExists(directory);
		List<String> result = new ArrayList<>(uniformPathsAndContents.size());
		for (Pair<String, String> pathAndContent : uniformPathsAndContents) {
			File file = new File(directory, pathAndContent.getFirst());
			if (!file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
				throw new IOException("Uniform path leaves the temporary directory: " + pathAndContent.getFirst());
			}
			FileSystemUtils.writeFileUTF8(file, pathAndContent.getSecond());
			result.add(file.getAbsolutePath());
		}
		return result;
	}
}
