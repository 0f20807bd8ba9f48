package com.melnevo.index.monitoring;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Collects the monitoring data of the instance (the state of the disks it writes to and of the JVM) that is sent to
 * the monitoring back-end, and names the directories whose disks are monitored (also used by the system health
 * check).
 */
public class MonitoringDataUploadTrigger {

	/** Bytes per megabyte. */
	private static final long MEGABYTE = 1024 * 1024;

	/**
	 * Returns the directories the instance writes to, by a readable label: the storage directory (if the storage is
	 * local), the working directory and the temporary directory.
	 */
	public static PairList<String, Path> getPathsToCheck(StorageLayer storageLayer) throws StorageException {
		PairList<String, Path> paths = new PairList<>();
		storageLayer.getStorageDirectory()
				.ifPresent(storageDirectory -> paths.add("Storage directory", storageDirectory.toPath()));
		paths.add("Working directory", Paths.get(MelnevoWorkingDirectoryOption.getWorkingDirectory(storageLayer)));
		paths.add("Temporary directory", FileSystemUtils.getTmpDir().toPath());
		return paths;
	}

	/**
	 * Builds the monitoring data as JSON object: the capture time, for each directory of
	 * {@link #getPathsToCheck(StorageLayer)} the total and usable space of its disk in MB (-1 if the directory does
	 * not exist or can't be read), and the memory and processors of the JVM.
	 */
	public static String buildMonitoringInfoJson(StorageLayer storageLayer) throws StorageException {
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("timestamp", System.currentTimeMillis());

		Map<String, Object> disks = new LinkedHashMap<>();
		PairList<String, Path> paths = getPathsToCheck(storageLayer);
		for (int i = 0; i < paths.size(); i++) {
			disks.put(paths.getFirst(i), describeDisk(paths.getSecond(i)));
		}
		info.put("disks", disks);

		Runtime runtime = Runtime.getRuntime();
		Map<String, Object> jvm = new LinkedHashMap<>();
		jvm.put("javaVersion", System.getProperty("java.version"));
		jvm.put("availableProcessors", runtime.availableProcessors());
		jvm.put("maxMemoryMB", runtime.maxMemory() / MEGABYTE);
		jvm.put("totalMemoryMB", runtime.totalMemory() / MEGABYTE);
		jvm.put("freeMemoryMB", runtime.freeMemory() / MEGABYTE);
		info.put("jvm", jvm);

		return JsonUtils.serializeToJSON(info);
	}

	/** Describes the disk of the path: path, total and usable space in MB (-1 if unknown). */
	private static Map<String, Object> describeDisk(Path path) {
		Map<String, Object> disk = new LinkedHashMap<>();
		disk.put("path", path.toString());
		long totalSpace = -1;
		long usableSpace = -1;
		try {
			if (Files.exists(path)) {
				File realFile = path.toRealPath().toFile();
				totalSpace = Files.getFileStore(realFile.toPath()).getTotalSpace() / MEGABYTE;
				usableSpace = Files.getFileStore(realFile.toPath()).getUsableSpace() / MEGABYTE;
			}
		} catch (IOException e) {
			// Space stays unknown (-1)
		}
		disk.put("totalSpaceMB", totalSpace);
		disk.put("usableSpaceMB", usableSpace);
		return disk;
	}
}
