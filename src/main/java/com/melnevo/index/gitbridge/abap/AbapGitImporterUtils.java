package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Helpers for reading ABAP export ZIPs and keeping them in the working and archive directories. */
public class AbapGitImporterUtils {

	/** Extension of ABAP source files. */
	/* package */ static final String ABAP_EXTENSION = ".abap";

	/** Format of dates in the export log, e.g. 12/31/2023 23:59:00. */
	private static final DateTimeFormatter EXPORT_LOG_DATE_FORMAT = DateTimeFormatter
			.ofPattern("MM/dd/yyyy HH:mm:ss");

	/** Sub directory of the archive for exports that did not change the repository. */
	private static final String UNMODIFIED_ARCHIVE_DIR = "unmodified";

	/** Returns the content of the given ZIP entry. */
	public static String readContent(ZipFile zipFile, String entryName) throws GitBridgeException {
		ZipEntry entry = zipFile.getEntry(entryName);
		if (entry == null) {
			throw new GitBridgeException("Entry " + entryName + " missing in " + zipFile.getName());
		}
		try (InputStream in = zipFile.getInputStream(entry)) {
			return new String(in.readAllBytes(), AbapUtils.ABAP_ZIP_ENCODING);
		} catch (IOException e) {
			throw new GitBridgeException("Cannot read " + entryName + " from " + zipFile.getName(), e);
		}
	}

	/** Returns whether the ZIP contains ABAP source files. */
	public static boolean isZipFileContainingAbapSources(ZipFile zipFile) {
		return zipFile.stream().anyMatch(entry -> !entry.isDirectory() && entry.getName().endsWith(ABAP_EXTENSION));
	}

	/** Parses a date of the export log, given in the time zone of the SAP system. */
	public static ZonedDateTime buildExportLogDate(String date, TimeZone timeZone) {
		return LocalDateTime.parse(date, EXPORT_LOG_DATE_FORMAT).atZone(timeZone.toZoneId());
	}

	/**
	 * Splits the path of an ABAP file into object type, object and element, e.g.
	 * <code>src/ZPACK/FUGR/ZGROUP/LZGROUPTOP.abap</code> into FUGR, ZGROUP and LZGROUPTOP.
	 */
	public static ParsedAbapElementPath buildParsedAbapElementPath(String path) {
		String[] segments = path.split("/");
		String element = StringUtils.stripSuffix(segments[segments.length - 1], ABAP_EXTENSION);
		for (int i = segments.length - 3; i >= 0; i--) {
			for (EAbapObjectType type : EAbapObjectType.values()) {
				if (type.name().equals(segments[i])) {
					return new ParsedAbapElementPath(type, segments[i + 1], element);
				}
			}
		}
		throw new IllegalArgumentException("Path does not denote an element of an ABAP object: " + path);
	}

	/**
	 * Moves the processed ZIP into the archive directory; ZIPs that did not modify the repository go to its
	 * sub directory {@value #UNMODIFIED_ARCHIVE_DIR}.
	 */
	public static void archiveAbapZip(CanonicalFile zipFile, boolean modified, CanonicalFile archiveDir)
			throws GitBridgeException {
		File targetDir = archiveDir;
		if (!modified) {
			targetDir = new File(archiveDir, UNMODIFIED_ARCHIVE_DIR);
		}
		try {
			FileSystemUtils.ensureDirectoryExists(targetDir);
			FileSystemUtils.renameFileTo(zipFile, new File(targetDir, zipFile.getName()));
		} catch (IOException e) {
			throw new GitBridgeException("Cannot archive " + zipFile + " to " + targetDir, e);
		}
	}

	/** Returns the ZIPs in the given directory sorted by name, which orders the exports of one history by time. */
	public static List<CanonicalFile> getSortedExportZips(CanonicalFile directory) throws IOException {
		File[] zips = directory.listFiles((dir, name) -> name.endsWith(".zip"));
		if (zips == null) {
			return Collections.emptyList();
		}
		Arrays.sort(zips);
		List<CanonicalFile> result = new ArrayList<>();
		for (File zip : zips) {
			result.add(new CanonicalFile(zip));
		}
		return result;
	}

	/** Returns the attributes of all XML elements with the given tag, in document order. */
	/* package */ static List<Map<String, String>> readXmlRecords(String xml, String tag) throws GitBridgeException {
		List<Map<String, String>> records = new ArrayList<>();
		try {
			XMLUtils.parseSAX(xml, new DefaultHandler() {
				/** {@inheritDoc} */
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					if (!tag.equals(qName)) {
						return;
					}
					Map<String, String> record = new HashMap<>();
					for (int i = 0; i < attributes.getLength(); i++) {
						record.put(attributes.getQName(i), attributes.getValue(i));
					}
					records.add(record);
				}
			});
		} catch (SAXException | IOException e) {
			throw new GitBridgeException("Cannot parse XML with " + tag + " elements", e);
		}
		return records;
	}
}
