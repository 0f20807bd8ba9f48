package org.solmerio.engine.index.debug;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Allows to dump debug information about melnevo resources at defined "events"
 * in the engine. You can register debug dump implementations, which dump the
 * actual information.
 * <p>
 * This feature requires to define system properties when running Melnevo /
 * MelnevoDocker <b>and</b> additional defines debug dump calls in the code at
 * certain events that you want to observe. The resulting files can for example
 * be the contents of some Melnevo Table or some AQL query result.
 */
public class DebugDumper {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The prefix used for all system properties */
	private static final String PREFIX = "com.melnevo.debug-dump.";

	/** Whether debug dumping is activated or not. */
	private static final boolean ENABLED = Boolean.valueOf(System.getProperty(PREFIX + "enabled"));

	/** Where to store the files. */
	private static final String DIRECTORY = System.getProperty(PREFIX + "path");

	/** Which projects to dump for. */
	private static final Pattern PROJECTS_PATTERN = Pattern
			.compile(System.getProperty(PREFIX + "projects", ".*"));

	/** For which events to dump. */
	private static final Pattern EVENTS_PATTERN = Pattern.compile(System.getProperty(PREFIX + "event", ".*"));

	/** The registered debug dumpers. */
	private static final List<IDebugDumper> REGISTERED_DUMPERS = new ArrayList<>();

	/** Registers an {@link IDebugDumper} implementation. */
	public static void register(IDebugDumper dumper) {
		// Dumpers registered here run on every later enabled event, always before that event's
		// additional dumpers.
		REGISTERED_DUMPERS.add(dumper);
	}

	/**
	 * Event that triggers debug dumping. If debug dumping is disabled via
	 * system properties, this is a NOOP.
	 */
	public static void signalEvent(EDebugDumpEvent event, String projectName, StorageLayer storageLayer,
			IDebugDumper... additionalDumpers) {
		// Filters are checked before anything touches the disk, so disabled dumping creates no
		// directory.
		if (!isEnabled(event, projectName)) {
			return;
		}
		// Each event call gets its own directory, named from the current milliseconds and the
		// lowercased event name. Two calls in the same millisecond for the same event share one
		// directory.
		File directory = new File(DIRECTORY, System.currentTimeMillis() + "-" + event.name().toLowerCase());
		try {
			FileSystemUtils.ensureDirectoryExists(directory);
			// globally registered dumpers
			dump(REGISTERED_DUMPERS, projectName, storageLayer, directory);
			// additional dumpers
			dump(Arrays.asList(additionalDumpers), projectName, storageLayer, directory);
		} catch (IOException e) {
			// An IOException is logged, not rethrown, so the signalling code goes on. Dumpers
			// after the failing one are not run.
			LOGGER.error("Failed to debug dump information: " + e.getMessage(), e);
		}
	}

	/** Dumps the given dumpers into the given directory. */
	private static void dump(List<IDebugDumper> dumpers, String projectName, StorageLayer storageLayer, File directory)
			throws IOException {
		for (IDebugDumper dumper : dumpers) {
			// The file name is the dumper name plus ".txt". A project-specific dumper gets the
			// project as a prefix, so project "p" and name "tables" give "p-tables.txt".
			String name = dumper.getName() + ".txt";
			if (dumper.isProjectSpecific()) {
				// Project-specific dumpers are skipped when the event has no project.
				if (projectName == null) {
					continue;
				}
				name = projectName + "-" + name;
			}

			// Creates or truncates the file. The writer is closed even when the dumper throws.
			try (PrintWriter writer = new PrintWriter(new File(directory, name))) {
				try {
					dumper.dump(storageLayer, projectName, writer);
				} catch (StorageException storageException) {
					// A StorageException goes into the dump file itself, and the loop goes on. An
					// IOException propagates and ends the loop.
					writer.println("Failed to complete dump due to exception: " + storageException.getMessage());
					storageException.printStackTrace(writer);
				}
			}
		}
	}

	/** Writes debug dump files into a directory. */
	@FunctionalInterface
	public interface IDumpDirectoryWriter {

		/** Writes the files into the given directory. */
		void write(File directory) throws JsonSerializationException, IOException;
	}

	/** Lets the writer write into the dump directory, if dumping is enabled for the event and project. */
	public static void writeDump(EDebugDumpEvent event, ProjectInfo projectInfo, IDumpDirectoryWriter writer)
			throws IOException, JsonSerializationException {
		if (!isEnabled(event, projectInfo)) {
			return;
		}
		File directory = new File(DIRECTORY);
		FileSystemUtils.ensureDirectoryExists(directory);
		writer.write(directory);
	}

	/** Returns whether this is enabled for the given event and project. */
	public static boolean isEnabled(EDebugDumpEvent event, ProjectInfo projectInfo) {
		return isEnabled(event, projectInfo.getId());
	}

	/** Returns whether this is enabled for the given data. */
	private static boolean isEnabled(EDebugDumpEvent event, String projectName) {
		// Both the enabled flag and the path property must be set.
		if (!ENABLED || DIRECTORY == null) {
			return false;
		}
		// A null project name skips the project filter, so events without a project only need to
		// pass the event filter.
		if (projectName != null && !PROJECTS_PATTERN.matcher(projectName).matches()) {
			return false;
		}
		// The pattern must match the whole enum constant name, as written in the enum, not
		// lowercased.
		if (!EVENTS_PATTERN.matcher(event.name()).matches()) {
			return false;
		}
		return true;
	}
}
