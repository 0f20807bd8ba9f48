/*
 * Merges the critical service-event log and the critical worker-event log into one index wrapper,
 * and renders or filters their entries for the structured download base. getLogIndex builds both
 * wrappers from the same root storage provider, minimum level and project, then combines their
 * project/index pairs. The write methods dispatch on the runtime entry type. Critical service
 * events are formatted here, while worker entries and detailed service entries are handed to the
 * worker and service log download services. Regex filtering looks only at short critical service
 * events; every other short entry type is reported as not matching.
 */
package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.util.Date;
import java.util.regex.Pattern;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.timestamped.CriticalEventShortLogService;
import org.solmerio.engine.service.timestamped.CriticalEventWorkerShortLogService;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Service to allow the download of critical events log.
 */
@ASolmeRioService(id = "event-log", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows downloading the critical event service log as a file.")
public class CriticalEventLogDownloadService
        extends
        StructuredLogDownloadServiceBase<ShortLogEntryBase, DetailedLogEntryBase> {

    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    @Override
    protected LogIndexesWrapper<ShortLogEntryBase, DetailedLogEntryBase> getLogIndex(
            ELogLevel minLogLevel, String project) throws StorageException {
        // The unchecked cast views the service-event wrapper with the shared base entry types, so
        // that its indexes can be merged with the worker wrapper built below.
        LogIndexesWrapper<ShortLogEntryBase, DetailedLogEntryBase> criticalServiceEvents = (LogIndexesWrapper<ShortLogEntryBase, DetailedLogEntryBase>) CriticalEventShortLogService
                .createIndexWrapper(getServiceInfo()
                        .getRootStorageSystemProvider(), minLogLevel, project);

        LogIndexesWrapper<ShortLogEntryBase, DetailedLogEntryBase> criticalWorkerEvents = (LogIndexesWrapper<ShortLogEntryBase, DetailedLogEntryBase>) CriticalEventWorkerShortLogService
                .createIndexWrapper(getServiceInfo()
                        .getRootStorageSystemProvider(), minLogLevel, project);

        // The worker wrapper's project/index pairs are appended after the service pairs, so one
        // project can appear twice, once per source.
        PairList<String, LogIndexBase<ShortLogEntryBase, DetailedLogEntryBase>> allIndexes = criticalServiceEvents
                .getAllProjectsAndIndexes();
        allIndexes.addAll(criticalWorkerEvents.getAllProjectsAndIndexes());

        // A fresh wrapper over the combined list lets the base class query both sources through a
        // single wrapper with the requested minimum level.
        return new LogIndexesWrapper<ShortLogEntryBase, DetailedLogEntryBase>(
                allIndexes, minLogLevel);
    }

    /** {@inheritDoc} */
    @Override
    protected void writeShortEntry(ShortLogEntryBase entry, PrintWriter writer) {
        // Short entries of any other type fall through both branches, and nothing is written for
        // them.
        if (entry instanceof ShortCriticalEventLog) {
            ShortCriticalEventLog criticalLogEntry = (ShortCriticalEventLog) entry;
            writeShortCriticalEventLogEntry(criticalLogEntry, writer);

        } else if (entry instanceof ShortWorkerLog) {
            ShortWorkerLog criticalWorkerLogEntry = (ShortWorkerLog) entry;
            // Worker entries reuse the worker log formatter, so they appear in the same form as in
            // the worker log download.
            WorkerLogDownloadService.writeShortWorkerLogEntry(
                    criticalWorkerLogEntry, writer);
        }
    }

    /** Writes a short error entry. */
    protected static void writeShortCriticalEventLogEntry(
            ShortCriticalEventLog entry, PrintWriter writer) {
        // Prints one fragment per entry, with each field followed by a space and no newline. For
        // example, an entry with 2 errors and 0 warnings ends in "2 errors 0 warnings ".
        writer.print(entry.getEventMessage() + ": ");
        // DATE_FORMAT is the base class's shared instance, whose format method is synchronized for
        // concurrent use.
        writer.print(DATE_FORMAT.format(new Date(entry.getTimestamp())) + " ");
        writer.print(entry.getTarget() + " ");
        writer.print(entry.getHttpMethod() + " ");
        writer.print(entry.getParameters() + " ");
        writer.print(entry.getErrorCount() + " errors ");
        writer.print(entry.getWarningCount() + " warnings ");
    }

    /** {@inheritDoc} */
    @Override
    protected void writeDetailedEntry(DetailedLogEntryBase entry,
            PrintWriter writer) {
        // Detailed service entries go to the service log formatter and detailed worker entries to
        // the worker formatter; any other detailed type produces no output.
        if (entry instanceof DetailedServiceLog) {
            DetailedServiceLog criticalDetailedLogEntry = (DetailedServiceLog) entry;
            ServiceLogDownloadService.writeDetailedServiceLogEntry(
                    criticalDetailedLogEntry, writer);

        } else if (entry instanceof DetailedWorkerLog) {
            DetailedWorkerLog criticalDetailedWorkerLogEntry = (DetailedWorkerLog) entry;
            WorkerLogDownloadService.writeDetailedWorkerLogEntry(
                    criticalDetailedWorkerLogEntry, writer);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected boolean logEntryMatchesRegex(Pattern regex,
            ShortLogEntryBase entry) {

        // Returns true on the first field that fully matches, trying in order the message,
        // project, parameters, target, the two timestamp forms, the HTTP method and the username.
        if (entry instanceof ShortCriticalEventLog) {
            ShortCriticalEventLog criticalLogEntry = (ShortCriticalEventLog) entry;

            // The message is tested as it is written to the file. matches() needs the whole
            // string to match.
            String triggerMessage = criticalLogEntry.getEventMessage();
            if (regex.matcher(triggerMessage).matches()) {
                return true;
            }

            // A null project name is skipped instead of being handed to the matcher.
            if (criticalLogEntry.getProjectName() != null
                    && regex.matcher(criticalLogEntry.getProjectName())
                            .matches()) {
                return true;
            }

            if (regex.matcher(criticalLogEntry.getParameters()).matches()) {
                return true;
            }

            if (regex.matcher(criticalLogEntry.getTarget()).matches()) {
                return true;
            }

            // The timestamp is tested as Date.toString text, whose layout differs from the
            // DATE_FORMAT layout written to the file, and then as raw milliseconds. For example,
            // the regex 17.* matches any timestamp whose millisecond value starts with 17.
            if (regex.matcher(new Date(criticalLogEntry.getTimestamp()).toString())
                    .matches()) {
                return true;
            }

            if (regex.matcher(
                    Long.toString(criticalLogEntry.getTimestamp())).matches()) {
                return true;
            }

            if (regex.matcher(criticalLogEntry.getHttpMethod()).matches()) {
                return true;
            }

            if (regex.matcher(criticalLogEntry.getUsername()).matches()) {
                return true;
            }

            return false;
        }

        // Non-critical short entries, such as worker logs, never match, so excluding matches
        // always keeps them.
        return false;
    }
}
