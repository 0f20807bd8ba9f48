package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.zip.ZipFile;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The meta data of an export ZIP, read from the attributes of the <code>export</code> element of
 * <code>export_meta_data.xml</code>: <code>full</code> (ABAP boolean), <code>toTime</code> and
 * <code>finished</code> (yyyyMMddHHmmss in the system's time zone), <code>timeZone</code> and <code>system</code>
 * (SAP system id). Without that entry the export counts as incremental up to the ZIP's modification time (UTC).
 */
public class ExportMetaData {

	/** Name of the meta data entry. */
	private static final String META_DATA_ENTRY = "export_meta_data.xml";

	/** Format of the times. */
	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	/** Whether this is a full export. */
	private final boolean fullExport;

	/** The time zone of the SAP system. */
	private final TimeZone timeZone;

	/** The time up to which changes are exported. */
	private final Instant toTime;

	/** The time the export finished, or null. */
	private final Instant exportFinishedTime;

	/** The SAP system id, or null. */
	private final String sapSystemId;

	/** Reads the meta data of the given ZIP (located at the given path). */
	public ExportMetaData(ZipFile zipFile, CanonicalFile zipFilePath) throws GitBridgeException {
		Map<String, String> attributes = Map.of();
		if (zipFile.getEntry(META_DATA_ENTRY) != null) {
			attributes = AbapGitImporterUtils
					.readXmlRecords(AbapGitImporterUtils.readContent(zipFile, META_DATA_ENTRY), "export").get(0);
		}
		fullExport = AbapUtils.toBoolean(StringUtils.defaultIfNullOrEmpty(attributes.get("full"), " ").charAt(0));
		timeZone = TimeZone.getTimeZone(StringUtils.defaultIfNullOrEmpty(attributes.get("timeZone"), "UTC"));
		Instant time = parseTime(attributes.get("toTime"));
		if (time == null) {
			time = Instant.ofEpochMilli(zipFilePath.lastModified());
		}
		toTime = time;
		exportFinishedTime = parseTime(attributes.get("finished"));
		sapSystemId = StringUtils.isEmpty(attributes.get("system")) ? null : attributes.get("system");
	}

	/** Parses a time in the system's time zone; null for an empty one. */
	private Instant parseTime(String time) {
		if (StringUtils.isEmpty(time)) {
			return null;
		}
		return LocalDateTime.parse(time, TIME_FORMAT).atZone(timeZone.toZoneId()).toInstant();
	}

	/** Returns whether this is a full export. */
	public boolean isFullExport() {
		return fullExport;
	}

	/** Returns the time up to which changes are exported. */
	public Instant getToTime() {
		return toTime;
	}

	/** Returns the time zone of the SAP system. */
	public TimeZone getTimeZone() {
		return timeZone;
	}

	/** Returns the time the export finished, or null if unknown. */
	public Instant getExportFinishedTime() {
		return exportFinishedTime;
	}

	/** Returns the id of the exporting SAP system, if known. */
	public Optional<String> getSapSystemId() {
		return Optional.ofNullable(sapSystemId);
	}
}
