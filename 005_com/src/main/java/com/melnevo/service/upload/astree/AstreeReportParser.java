/*
 * Turns an Astree XML report into findings. parseReport runs the SAX handler over the report text
 * and fetches the message manager, and collectFindings, which needs a parsed handler, links each
 * alarm message to its location by id, the location to its file, and the file name to a resolved
 * path before adding one finding per alarm.
 */
package com.melnevo.service.upload.astree;

import com.melnevo.index.configuration.tools.message.AstreeMessageManager;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

public class AstreeReportParser extends FindingCollectingReportParserBase {

	private AstreeReportHandler handler;
	private AstreeMessageManager manager;

	@Override
	protected void resetState() {
		handler = null;
	}

	@Override
	protected void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		try {
			// A new handler per report keeps lists from an earlier report out of this one.
			handler = new AstreeReportHandler();
			XMLUtils.parseSAX(report, handler);

			// The manager is fetched on the first report only and reused afterwards; a
			// ProjectConfigurationException here is reported as a parser error.
			if (manager == null) {
				manager = AstreeMessageManager.getInstance();
			}
		} catch (IOException e) {
			throw new ReportParserException("Error when parsing report.", e);
		} catch (SAXException e) {
			throw new ReportParserException(e);
		} catch (ProjectConfigurationException e) {
			throw new ReportParserException("Could not initialize message manager: " + e.getMessage(), e);
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		// Collectors.toMap throws IllegalStateException if two files, or below two locations,
		// share an id.
		Map<String, AstreeFile> fileIdToFileMapping = handler.getFiles().stream()
				.collect(Collectors.toMap(file -> file.getId(), file -> file));

		Map<String, AstreeLocation> locationIdToLocationMapping = handler.getLocations().stream()
				.collect(Collectors.toMap(location -> location.getId(), location -> location));

		List<AstreeAlarmMessage> alarmMessages = handler.getAlarmMessages();

		for (AstreeAlarmMessage astreeAlarmMessage : alarmMessages) {
			AstreeLocation location = locationIdToLocationMapping.get(astreeAlarmMessage.getLocationId());
			if (location == null) {
				getLogger().warn("Alarm that does not contain location: " + astreeAlarmMessage + " . Skipping!");
				continue;
			}

			AstreeFile file = fileIdToFileMapping.get(location.getFileId());
			if (file == null) {
				getLogger().warn(
						"Alarm whose location references no known file: " + astreeAlarmMessage + " . Skipping!");
				continue;
			}
			// Alarms whose file name does not resolve to a path are skipped without a log message,
			// unlike the two cases above.
			String uniformPath = resolvePath(file.getName()).orElse(null);
			if (uniformPath == null) {
				continue;
			}

			ElementLocation elementLocation;
			if (location.getoStartLine().isPresent()) {
				Integer startLine = location.getoStartLine().get();
				elementLocation = new TextRegionLocation(uniformPath, uniformPath, -1, -1, startLine,
						location.getoEndLine().orElse(startLine));
			} else {
				elementLocation = new ElementLocation(uniformPath, uniformPath);
			}

			// The alarm type is both the finding's type and the key the manager maps to a findings
			// group; the message is the text lines joined with spaces.
			DetachedFinding finding = createFindingWithLocation(
					astreeAlarmMessage.getType(),
					manager.getFindingsGroupNameFor(astreeAlarmMessage.getType()),
					manager.getFindingCategoryName(),
					astreeAlarmMessage.getMessage(),
					elementLocation);
			addFindingForPath(uniformPath, finding);
		}
	}

}
