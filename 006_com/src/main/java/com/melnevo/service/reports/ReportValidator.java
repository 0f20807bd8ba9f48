/*
 * Checks a quality report before it is stored and collects human-readable error messages instead
 * of throwing, so a caller can report them all at once. validateReport checks the name, the
 * default project and the date range; project checks go through a caller-supplied function mapping
 * a project name or alias to its storage system, where null means the project is missing or
 * inaccessible. The report start is also compared with the oldest commit timestamp in that
 * project's RepositoryLogIndex.
 */
package com.melnevo.service.reports;

import com.melnevo.index.quality_report.QualityReport;
import com.melnevo.index.quality_report.ReportProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Allows to validate a generated quality report. */
public class ReportValidator {

	/** Validate a report. Returns a list of errors (if the report is invalid). */
	public List<String> validateReport(QualityReport report,
			Function<String, SchemaAwareStorageSystem> storageSystemAccessor) throws StorageException {

		List<String> errors = new ArrayList<>();

		if (StringUtils.isEmpty(report.getMetaInfo().getName())) {
			errors.add("Report name can not be empty");
		}

		ReportProfile reportProfile = report.getReportProfile();

		// The baseline timestamp is read once and used both for the project commit check and for
		// the date-range check.
		long startTimestamp = reportProfile.getBaselineWithType().getTimestamp();

		if (reportProfile.getDefaultProjectSetting() == null) {
			errors.add("No default project set");
		} else {
			errors.addAll(validateReportProjectSetting(reportProfile, startTimestamp, storageSystemAccessor));
		}

		// Equal start and end timestamps also fail, so the range must be strictly increasing.
		if (startTimestamp >= reportProfile.getEndWithType().getTimestamp()) {
			errors.add("Report end date has to be after the start date.");
		}
		return errors;
	}

	/**
	 * Validate the configured default project and the report start date against it. Returns a list of errors for the
	 * project setting.
	 */
	private static List<String> validateReportProjectSetting(
			ReportProfile reportProfile, long startTimestamp, Function<String,
			SchemaAwareStorageSystem> storageSystemAccessor) throws StorageException {
		List<String> errors = new ArrayList<>();

		String projectOrAlias = reportProfile.getDefaultProjectSetting().getProjectOrAlias();
		SchemaAwareStorageSystem projectStorage = storageSystemAccessor.apply(projectOrAlias);
		// A null storage system yields exactly one error and skips the commit check.
		if (projectStorage == null) {
			errors.add("Project with id/alias " + projectOrAlias + " cannot be found or accessed");
			return errors;
		}
		RepositoryLogIndex repoLogIndex = projectStorage.openProjectIndex(RepositoryLogIndex.class, null);

		long timestampOfFirstCommit = repoLogIndex.getOldestTimestamp();

		// Long.MAX_VALUE from the index is taken to mean no commit is analyzed yet; otherwise a
		// start earlier than the first commit adds an error naming that commit's date.
		if (timestampOfFirstCommit == Long.MAX_VALUE) {
			errors.add("Cannot create report for project " + projectOrAlias + " until first commit is analyzed.");
		} else if (startTimestamp < timestampOfFirstCommit) {
			errors.add("Report start cannot be before first commit to project on "
					+ DateUtils.getUiFormattedDateString(timestampOfFirstCommit));
		}
		return errors;
	}
}
