package org.solmerio.lib.commons.filesystem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/** Utility methods for ZIP archives. */
public class ZipFileUtils {

	/**
	 * Reads the entries of the stream up to the one with the given name and returns its content
	 * as UTF-8 text, or null if there is no such entry. The stream is positioned after the entry.
	 */
	public static String extractEntryAsString(ZipArchiveInputStream zis, String entryName) throws IOException {
		ZipArchiveEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			if (entry.getName().equals(entryName)) {
				return new String(FileSystemUtils.readStreamBinary(zis), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	/** Writes an entry holding the texts as UTF-8, separated by line breaks. */
	public static void writeZipEntry(ZipArchiveOutputStream archive, String entryName, List<String> contents)
			throws IOException {
		archive.putArchiveEntry(new ZipArchiveEntry(entryName));
		archive.write(String.join("\n", contents).getBytes(StandardCharsets.UTF_8));
		archive.closeArchiveEntry();
	}
}
