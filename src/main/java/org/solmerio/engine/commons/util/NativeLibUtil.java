package org.solmerio.engine.commons.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Makes native libraries that ship as resources available as a directory on disk. The libraries
 * of a name are either a resource directory of that name or a ZIP resource "name.zip", both
 * relative to a class.
 */
public class NativeLibUtil {

	/**
	 * Returns a directory that holds the native libraries of the name: the resource directory
	 * itself if it lies on disk, otherwise a new temporary directory with the contents of the ZIP
	 * resource.
	 */
	public static File extractNativeLibs(Class<?> contextClass, String name) throws SolmeRioException {
		URL directory = contextClass.getResource(name);
		if (directory != null && "file".equals(directory.getProtocol())) {
			try {
				File file = new File(directory.toURI());
				if (file.isDirectory()) {
					return file;
				}
			} catch (URISyntaxException e) {
				throw new SolmeRioException("Invalid location of native libraries " + name, e);
			}
		}
		try (InputStream zip = contextClass.getResourceAsStream(name + ".zip")) {
			if (zip == null) {
				throw new SolmeRioException("Native libraries " + name + " not found relative to " + contextClass.getName());
			}
			Path target = Files.createTempDirectory(name);
			unzip(zip, target);
			return target.toFile();
		} catch (IOException e) {
			throw new SolmeRioException("Could not extract native libraries " + name + ": " + e.getMessage(), e);
		}
	}

	/** Extracts the ZIP stream into the directory; entries leaving the directory are rejected. */
	private static void unzip(InputStream zip, Path target) throws IOException {
		try (ZipInputStream zipStream = new ZipInputStream(zip)) {
			ZipEntry entry;
			while ((entry = zipStream.getNextEntry()) != null) {
				Path file = target.resolve(entry.getName()).normalize();
				if (!file.startsWith(target)) {
					throw new IOException("ZIP entry leaves the target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					FileSystemUtils.ensureDirectoryExists(file.toFile());
				} else {
					FileSystemUtils.writeFileBinary(file.toFile(), FileSystemUtils.readStreamBinary(zipStream));
				}
			}
		}
	}
}
