package org.solmerio.lib.commons.filesystem;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Utility methods for files, directories and streams. */
public class FileSystemUtils {

	/** The name of the UTF-8 encoding. */
	public static final String UTF8_ENCODING = StandardCharsets.UTF_8.name();

	/** The path of the temporary directory of the system. */
	public static final String TEMP_DIR_PATH = System.getProperty("java.io.tmpdir");

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The size of buffers for copying. */
	private static final int BUFFER_SIZE = 8192;

	/** Characters not allowed in file names. */
	private static final String UNSAFE_FILENAME_CHARACTERS = "[^a-zA-Z0-9._-]";

	/** Returns the temporary directory of the system. */
	public static File getTmpDir() {
		return new File(TEMP_DIR_PATH);
	}

	/** Creates the directory and its parents if they do not exist. */
	public static void ensureDirectoryExists(File directory) throws IOException {
		if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
			throw new IOException("Could not create directory " + directory);
		}
	}

	/** Creates the parent directory of the file and its parents if they do not exist. */
	public static void ensureParentDirectoryExists(File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			ensureDirectoryExists(parent);
		}
	}

	/** Creates the directory (its parent must exist) if it does not exist. */
	public static void mkdir(File directory) throws IOException {
		if (!directory.isDirectory() && !directory.mkdir()) {
			throw new IOException("Could not create directory " + directory);
		}
	}

	/** Creates the directory and its parents if they do not exist. */
	public static void mkdirs(File directory) throws IOException {
		ensureDirectoryExists(directory);
	}

	/** Deletes the file. Throws an {@link IOException} if it exists and can not be deleted. */
	public static void deleteFile(File file) throws IOException {
		if (file.exists() && !file.delete()) {
			throw new IOException("Could not delete " + file);
		}
	}

	/**
	 * Deletes the directory with all its contents, or the file. Files that can not be deleted are
	 * logged and skipped.
	 */
	public static void deleteRecursively(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		File[] children = file.listFiles();
		if (children != null && !Files.isSymbolicLink(file.toPath())) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		if (!file.delete()) {
			LOGGER.warn("Could not delete " + file);
		}
	}

	/** Renames (moves) the file to the target, replacing the target if it exists. */
	public static void renameFileTo(File file, File target) throws IOException {
		Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Returns whether the file is a regular file that can be read. */
	public static boolean isReadableFile(File file) {
		return file.isFile() && file.canRead();
	}

	/** Returns the last modification time of the file in milliseconds. */
	public static long getLastModifiedTimestamp(File file) throws IOException {
		return Files.getLastModifiedTime(file.toPath()).toMillis();
	}

	/** Returns all files below the directory (recursively) that the filter accepts. */
	public static List<File> listFilesRecursively(File directory, FileFilter filter) {
		List<File> result = new ArrayList<>();
		listFilesRecursively(directory, filter, result);
		return result;
	}

	/** Adds all files below the directory (recursively) that the filter accepts to the result. */
	private static void listFilesRecursively(File directory, FileFilter filter, List<File> result) {
		File[] children = directory.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (filter == null || filter.accept(child)) {
				result.add(child);
			}
			if (child.isDirectory()) {
				listFilesRecursively(child, filter, result);
			}
		}
	}

	/** Returns the extension of the file name (without the dot), or null if there is none. */
	public static String getFileExtension(String fileName) {
		String name = new File(fileName).getName();
		int index = name.lastIndexOf('.');
		if (index < 0) {
			return null;
		}
		return name.substring(index + 1);
	}

	/** Returns the extension of the file's name (without the dot), or null if there is none. */
	public static String getFileExtension(File file) {
		return getFileExtension(file.getName());
	}

	/** Returns the file name without its path and without its extension. */
	public static String getFilenameWithoutExtension(String fileName) {
		String name = new File(fileName).getName();
		int index = name.lastIndexOf('.');
		if (index < 0) {
			return name;
		}
		return name.substring(0, index);
	}

	/** Replaces all characters but letters, digits, dots, underscores and dashes by underscores. */
	public static String toSafeFilename(String name) {
		return name.replaceAll(UNSAFE_FILENAME_CHARACTERS, "_");
	}

	/**
	 * Replaces the characters that file systems do not allow in file names (and whitespace) by
	 * underscores.
	 */
	public static String toValidFileName(String name) {
		return name.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
	}

	/** Returns the path with all backslashes replaced by slashes. */
	public static String normalizeSeparators(String path) {
		return path.replace('\\', '/');
	}

	/** Reads the file as UTF-8 text. */
	public static String readFile(File file) throws IOException {
		return readFileUTF8(file);
	}

	/** Reads the file as UTF-8 text. */
	public static String readFileUTF8(File file) throws IOException {
		return new String(readFileBinary(file), StandardCharsets.UTF_8);
	}

	/** Reads the content of the file. */
	public static byte[] readFileBinary(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/** Reads a properties file. */
	public static Properties readPropertiesFile(File file) throws IOException {
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
		return properties;
	}

	/** Writes the text to the file as UTF-8, creating parent directories as needed. */
	public static void writeFile(File file, String content) throws IOException {
		writeFileUTF8(file, content);
	}

	/** Writes the text to the file as UTF-8, creating parent directories as needed. */
	public static void writeFileUTF8(File file, String content) throws IOException {
		writeFileBinary(file, content.getBytes(StandardCharsets.UTF_8));
	}

	/** Writes the bytes to the file, creating parent directories as needed. */
	public static void writeFileBinary(File file, byte[] content) throws IOException {
		ensureParentDirectoryExists(file);
		Files.write(file.toPath(), content);
	}

	/** Writes the lines to the file as UTF-8, each ending with a line break. */
	public static void writeLines(File file, Collection<String> lines) throws IOException {
		ensureParentDirectoryExists(file);
		Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
	}

	/** Reads the rest of the stream. The stream is not closed. */
	public static byte[] readStreamBinary(InputStream stream) throws IOException {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		copy(stream, result);
		return result.toByteArray();
	}

	/** Reads the rest of the stream as text in the charset. The stream is not closed. */
	public static String readStream(InputStream stream, Charset charset) throws IOException {
		return new String(readStreamBinary(stream), charset);
	}

	/** Reads the rest of the stream as UTF-8 text. The stream is not closed. */
	public static String readStreamUTF8(InputStream stream) throws IOException {
		return readStream(stream, StandardCharsets.UTF_8);
	}

	/**
	 * Fills the buffer completely from the stream. Throws an {@link EOFException} if the stream
	 * ends before.
	 */
	public static void safeRead(InputStream stream, byte[] buffer) throws IOException {
		int offset = 0;
		while (offset < buffer.length) {
			int read = stream.read(buffer, offset, buffer.length - offset);
			if (read < 0) {
				throw new EOFException("Stream ended after " + offset + " of " + buffer.length + " bytes");
			}
			offset += read;
		}
	}

	/** Copies the rest of the input stream to the output stream. Neither is closed. */
	public static int copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int total = 0;
		int read;
		while ((read = input.read(buffer)) >= 0) {
			output.write(buffer, 0, read);
			total += read;
		}
		return total;
	}

	/** Closes the closeable if it is not null. A failure to close is logged, not thrown. */
	public static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			LOGGER.warn("Could not close " + closeable + ": " + e.getMessage(), e);
		}
	}
}
