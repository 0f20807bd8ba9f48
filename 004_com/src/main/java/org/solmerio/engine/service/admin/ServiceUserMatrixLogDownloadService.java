package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.logs.LogServiceUtils;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Allows downloading a user-service-matrix (using data from the service log) as a .csv file.
 */
@ASolmeRioService(scopes = ESolmeRioServiceScope.GLOBAL, id = "service-user-matrix-log")
@ASolmeRioServiceDoc(description = "Allows downloading the user-service-matrix as a file.")
public class ServiceUserMatrixLogDownloadService extends LogDownloadServiceBase<ShortServiceLog, DetailedServiceLog> {

	/** Delimiter in csv file. */
	private static final String DELIMITER = ";";

	/**
	 * Regular expression pattern to remove the project prefix of a service REST URI (e.g., "p/jpetstore/").
	 */
	private static final Pattern REMOVE_PROJECT_PREFIX_PATTERN = Pattern.compile("^p/.*?/");

	/**
	 * Regular expression pattern to remove the rest of a service URI, which contains request parameters (e.g.,
	 * "/?module=PRO-02").
	 */
	private static final Pattern REMOVE_REST_OF_PATH_PATTERN = Pattern.compile("/[^.]*$");

	/** {@inheritDoc} */
	@Override
	protected void writeEntries(LogIndexesWrapper<ShortServiceLog, DetailedServiceLog> index, PrintWriter writer,
			List<ShortServiceLog> logEntries) throws StorageException {
		// Known users are merged with the users seen in the log, so a user without calls still
		// gets a column of zeros.
		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);

		Set<String> users = new HashSet<>();
		users.addAll(userIndex.getAllKeys());
		for (ShortServiceLog singleEntry : logEntries) {
			users.add(singleEntry.getUsername());
		}

		// ensures that for each service a "0" can be put if no one has called it
		List<String> usernames = new ArrayList<>(users);
		// Sorting fixes the column order of the header and of every row to match.
		Collections.sort(usernames);

		TwoDimHashMap<String, String, Integer> userServiceMatrix = createServiceUserMatrix(logEntries, usernames);

		// write header (contains all users)
		writer.print("Target/User");
		// Each header cell starts with the delimiter, as each row value does below, so the columns
		// line up.
		for (String username : usernames) {
			writer.print(DELIMITER + username);
		}
		writer.println();
		// write one line per service
		for (String serviceName : userServiceMatrix.getFirstKeys()) {
			writer.print(serviceName);

			for (String username : usernames) {
				// Every user has a value in every service row, because a row is filled with zeros
				// for all usernames when its service first appears.
				writer.print(DELIMITER + userServiceMatrix.getValue(serviceName, username));
			}
			writer.println();
		}
	}

	/** Get user-service-matrix for csv */
	private static TwoDimHashMap<String, String, Integer> createServiceUserMatrix(List<ShortServiceLog> logEntries,
			List<String> usernames) {
		TwoDimHashMap<String, String, Integer> serviceUserMatrix = new TwoDimHashMap<>();

		for (ShortServiceLog singleEntry : logEntries) {
			// strip prefix of service URI
			String service = singleEntry.getTarget();
			// Example: "p/jpetstore/findings/?module=x" becomes "findings/?module=x" and then
			// "findings". The second pattern cuts from the first slash that has no dot after it.
			// Calls to one service are therefore counted together regardless of project or
			// parameters.
			service = REMOVE_PROJECT_PREFIX_PATTERN.matcher(service).replaceAll("");
			service = REMOVE_REST_OF_PATH_PATTERN.matcher(service).replaceAll("");

			// update entry for username and service
			String username = singleEntry.getUsername();
			// This is false only for a service not seen before. The entry's username is always in
			// usernames and the whole row is created at once, so the increment below always finds
			// a count.
			if (!serviceUserMatrix.containsKey(service, username)) {
				for (String key : usernames) {
					serviceUserMatrix.putValue(service, key, 0);
				}
			}
			serviceUserMatrix.putValue(service, username, serviceUserMatrix.getValue(service, username) + 1);
		}

		return serviceUserMatrix;
	}

	/** {@inheritDoc} */
	@Override
	protected LogIndexesWrapper<ShortServiceLog, DetailedServiceLog> getLogIndex(ELogLevel minLogLevel, String project)
			throws StorageException {
		return new LogIndexesWrapper<>(
				LogServiceUtils.getAllServiceLogIndexes(getServiceInfo().getRootStorageSystemProvider()), minLogLevel);
	}

	/** No regex support for user-service-matrix. */
	@Override
	protected boolean logEntryMatchesRegex(Pattern regex, ShortServiceLog entry) {
		// Every entry is counted, whatever regex is given.
		return true;
	}
}
