package org.solmerio.engine.service.timestamped;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This is the base class for services providing all the information of a log
 * entry, or the fatal and error messages of a log entry.
 */
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Detailled log entry or error messages thereof", description = "If the target is suffixed with error-messages/ then the fatal and error messages of the log entry from the given timestamp are returned. "
		+ "Otherwise, the entire detailled log entry is returned.")
public abstract class DetailedLogServiceBase<DETAILED_LOG_ENTRY extends DetailedLogEntryBase>
		extends SolmeRioServiceBase {

	/** Identifies the error log */
	public static final String ERROR_MESSAGES = "error-messages/";

	/**
	 * {@inheritDoc} Checks if a specific entry should be returned, or only the
	 * error messages.
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check runs before the target is parsed or any index is opened.
		getPermissions().checkViewSystemStatus();

		// The leading slash is stripped so that both "error-messages/123" and
		// "/error-messages/123" take the error branch.
		String target = StringUtils.stripPrefix(query.getTarget(), "/");
		String project = query.getStringParameter("project", "");
		if (target.startsWith(ERROR_MESSAGES)) {
			return processQueryForErrorMessages(target, project);
		}

		// The raw target is passed on because getDetailedLogEntry strips the slashes itself.
		return processQueryForFullEntry(query, project);
	}

	/** Returns the error messages of the given entry */
	private HttpResult processQueryForErrorMessages(String target, String project)
			throws ServiceException, StorageException {
		LogIndexBase<? extends ShortLogEntryBase, DETAILED_LOG_ENTRY> index = getIndex(project);
		DETAILED_LOG_ENTRY detailedLogEntry;
		try {
			detailedLogEntry = getDetailedLogEntry(index,
					StringUtils.stripPrefix(target, ERROR_MESSAGES));
		} catch (NumberFormatException e) {
			throw new ServiceNotFoundException("Invalid timestamp provided as parameter!");
		}
		// Only ERROR and FATAL events are kept, one per line. An entry with none of them yields an
		// empty text result.
		List<String> errorMessages = CollectionUtils.filterAndMap(detailedLogEntry.getLoggingEvents(),
				e -> e.getLevel() == ELogLevel.ERROR || e.getLevel() == ELogLevel.FATAL,
				LoggingEventTransport::toString);

		return createTextResult(StringUtils.concat(errorMessages, "\n"));
	}

	/** Returns the entire detailed log */
	private HttpResult processQueryForFullEntry(HttpQuery query, String project) throws ServiceException,
			StorageException {
		LogIndexBase<? extends ShortLogEntryBase, DETAILED_LOG_ENTRY> index = getIndex(project);
		try {
			// Non-numeric targets are reported as not-found rather than as an internal error.
			DETAILED_LOG_ENTRY logDetails = getDetailedLogEntry(index, query.getTarget());
			return serializeObjectToHttp(logDetails, query);
		} catch (NumberFormatException e) {
			throw new ServiceNotFoundException("Invalid timestamp provided as parameter!");
		}
	}

	/**
	 * Looks for an detailed log entry identified by target
	 */
	protected DETAILED_LOG_ENTRY getDetailedLogEntry(
			LogIndexBase<? extends ShortLogEntryBase, DETAILED_LOG_ENTRY> index,
			String target) throws StorageException, ServiceNotFoundException {
		// Example: "/1500/" becomes "1500". Only one slash is removed at each end.
		String strippedTarget = StringUtils.stripSuffix(StringUtils.stripPrefix(target, "/"), "/");
		// An empty or non-numeric target makes parseLong throw NumberFormatException.
		long timestamp = Long.parseLong(strippedTarget);
		// The index returns null for an unknown timestamp, which becomes a
		// ServiceNotFoundException.
		return Optional.ofNullable(index.getDetailedLog(timestamp))
				.orElseThrow(() -> new ServiceNotFoundException(
						"Tried to load a detailed log that does not exist for timestamp " + timestamp));
	}

	/**
	 * Obtains the log index for the specific type of log and the given project
	 * (subclasses must specify).
	 */
	protected abstract LogIndexBase<? extends ShortLogEntryBase, DETAILED_LOG_ENTRY> getIndex(
			String project) throws StorageException;

	/**
	 * Returns true if the global index should be obtained, i.e. the project is
	 * empty or the maintenance project.
	 */
	protected boolean shouldGetGlobalIndex(String project) {
		// A null project also counts as global, since StringUtils.isEmpty covers it.
		return StringUtils.isEmpty(project) || "##maintenance##".equals(project);
	}

	/** Opens the storage system for the given project. */
	protected SchemaAwareStorageSystem getProjectStorage(String project) throws StorageException {
		return IndexUtils.openProjectStorageSystem(info.getStorageLayer(), project);
	}

}
