package com.melnevo.ui.build;

import com.melnevo.ui.build.compiler.PreCompiledJavaScript;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stores compiled scripts in a directory: for each script name the script (<code>name.js</code>), its source map
 * (<code>name.js.map</code>) and the checksum of its sources (<code>name.checksum</code>).
 */
public class PreCompiledJavaScriptsStore {

	/** The directory holding the scripts. */
	private final File directory;

	/** Constructor. */
	public PreCompiledJavaScriptsStore(File directory) {
		this.directory = directory;
	}

	/** Returns the stored script with the given name, or <code>null</code> if none is stored. */
	public synchronized PreCompiledJavaScript getStoredScript(String scriptName) throws IOException {
		File script = getScriptFile(scriptName);
		File checksum = getChecksumFile(scriptName);
		if (!script.isFile() || !checksum.isFile()) {
			return null;
		}
		String sourceMap = "";
		File sourceMapFile = getSourceMapFile(scriptName);
		if (sourceMapFile.isFile()) {
			sourceMap = read(sourceMapFile);
		}
		return new PreCompiledJavaScript(read(script), sourceMap, read(checksum).trim());
	}

	/** Stores the given script under the given name, replacing a script stored before. */
	public synchronized void storeScript(String scriptName, PreCompiledJavaScript script) throws IOException {
		Files.createDirectories(directory.toPath());
		// the checksum is written last, so an interrupted write leaves no valid entry
		Files.deleteIfExists(getChecksumFile(scriptName).toPath());
		write(getScriptFile(scriptName), script.getCachedScript());
		write(getSourceMapFile(scriptName), script.getSourceMap());
		write(getChecksumFile(scriptName), script.getChecksum());
	}

	/** Returns the file of the script. */
	private File getScriptFile(String scriptName) {
		return new File(directory, scriptName + ".js");
	}

	/** Returns the file of the source map. */
	private File getSourceMapFile(String scriptName) {
		return new File(directory, scriptName + ".js.map");
	}

	/** Returns the file of the checksum. */
	private File getChecksumFile(String scriptName) {
		return new File(directory, scriptName + ".checksum");
	}

	/** Reads the given file as UTF-8. */
	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Writes the given file as UTF-8. */
	private static void write(File file, String content) throws IOException {
		String text = content;
		if (text == null) {
			text = "";
		}
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
