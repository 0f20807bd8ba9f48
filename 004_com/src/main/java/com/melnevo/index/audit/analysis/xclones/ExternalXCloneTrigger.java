/*
 * Runs clone detection of each external file against the repository's HEAD clone index and records
 * the resulting clone classes and a running status in the external clone index. The execute method
 * claims the run through the status token, starts a timer that persists the status every five
 * seconds, and calls performDetection. That method clears old results, collects the files (which
 * also sets the minimum clone length) and then checks each file alone. Each file is inserted under
 * one shared pseudo-path inside a transaction that is rolled back before the next file. The
 * detection thread and the timer thread share the status, and every write to it happens under this
 * object's lock.
 */
package com.melnevo.index.audit.analysis.xclones;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.core.IShutdownHook;
import org.solmerio.engine.core.driver.instance.SolmeRioStringPool;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.code_clones.CloneChunkByHashIndex;
import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;
import org.solmerio.engine.index.code_clones.CloneChunkIndexInverter;
import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.detection.CloneDetector;
import org.solmerio.engine.index.code_clones.report.ICloneClassReporter;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.transaction.TransactionalStorageSystem;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.filesystem.AntPatternDirectoryScanner;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Trigger that performs clone detection between the HEAD revision of the
 * repository and external files, which are collected from a directory given as
 * a parameter.
 * 
 * The results and a status, which is updated while the trigger is running, are
 * written to the {@link ExternalXCloneIndex}.
 */
public class ExternalXCloneTrigger extends PrivilegedTriggerBase {

	/**
	 * Compared with the character count of the UTF-8 decoded content, not the byte size, so a file
	 * with more than 1,048,576 characters is skipped and its path is recorded.
	 */
	private static final int FILE_SIZE_LIMIT = 1024 * 1024;

	/**
	 * Limits how many of the skipped paths the final status names; all of them are still counted.
	 */
	private static final int FILE_SIZE_REPORTING_LIMIT = 10;

	/** Maximum number of clones in the external file to report per clone class. */
	private static final int MAX_EXTERNAL_CLONES_PER_CLASS = 2;

	/**
	 * Qualifying classes beyond this count are still counted in numberOfClones but are not written
	 * to the index.
	 */
	private static final int MAX_CLONE_CLASSES = 1000;

	/** Update interval for the status. */
	private static final long STATUS_UPDATE_PERIOD_MILLIS = 5000;

	/**
	 * Path used as pseudo-path for the external file. This is what allows us to
	 * efficiently detect clones only against the external file.
	 */
	private static final String EXTERNAL_FILE = "__external__file__";

	/** We need an empty by-path-index for the processing. */
	private static final CloneChunkByPathIndex EMPTY_BY_PATH_INDEX = new CloneChunkByPathIndex(new InMemoryStore());

	/** Index to write our results to. */
	private ExternalXCloneIndex externalXCloneIndex;

	/**
	 * Shared with the timer thread, so it is changed only under this object's monitor.
	 */
	private ExternalXCloneStatus status;

	/** For comparison, we must cache the previous serialized status. */
	private byte[] previousSerializedStatus = new byte[0];

	/**
	 * Set in collectFiles and read by detectClones and by the reporter, so collectFiles must run
	 * before runDetection.
	 */
	private int minCloneLength;

	private long startTime;

	/**
	 * Counts every class that has clones on both sides, including those dropped by
	 * MAX_CLONE_CLASSES, and serves as the source of class ids.
	 */
	private int numberOfClones = 0;

	private final List<String> sizeExcludedFiles = new ArrayList<>();

	/**
	 * Because the token is a new random UUID on each call, the else branch compares it with a
	 * token stored by an earlier run and aborts when that run's status is not completed.
	 */
	public void execute() throws StorageException {
		startTime = System.currentTimeMillis();

		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				rootStorageSystemProvider.openStorageSystem(jobDescriptor.getProjectName()));

		externalXCloneIndex = projectStorageSystem.openProjectIndex(ExternalXCloneIndex.class, null);
		status = externalXCloneIndex.getStatus();

		String triggerToken = UUID.randomUUID().toString();
		if (StringUtils.isEmpty(status.getTriggerToken())) {
			status.setTriggerToken(triggerToken);
		} else if (!triggerToken.equals(status.getTriggerToken()) && !status.isCompleted()) {
			getLogger().error("Attempted to schedule second run in parallel!");
			return;
		}

		// The timer runs as a daemon thread, so it cannot keep the JVM alive; it first fires five
		// seconds after scheduling and then every five seconds.
		Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				updateStatus();
			}
		}, STATUS_UPDATE_PERIOD_MILLIS, STATUS_UPDATE_PERIOD_MILLIS);
		try {
			performDetection();
		} catch (SolmeRioException | IOException e) {
			setStatusMessage("Failed with exception: " + e.getMessage());
			getLogger().error(e.getMessage(), e);
		} finally {
			timer.cancel();

			// After the timer is cancelled, this final call writes the last state, such as the
			// completed summary, which a periodic tick may not have seen.
			updateStatus();
		}
	}

	/**
	 * Serializes the status and writes it only when the bytes differ from the last write. The
	 * cached array starts empty, so the first call always writes.
	 */
	private synchronized void updateStatus() {
		try {
			byte[] serializedStatus = StorageUtils.serialize(status);
			if (!Arrays.equals(serializedStatus, previousSerializedStatus)) {
				previousSerializedStatus = serializedStatus;
				externalXCloneIndex.updateStatus(status);
			}
		} catch (StorageException e) {
			getLogger().error("Failed to update status: " + e.getMessage(), e);
		}
	}

	/**
	 * The order matters: old clones are cleared before any new class is reported, and the file
	 * collection sets minCloneLength before detection uses it.
	 */
	private void performDetection() throws SolmeRioException, IOException {
		setStatusMessage("Deleting old results");
		externalXCloneIndex.clearClones();

		List<File> files = collectFiles();
		runDetection(files);

		// The summary is written under the lock that the timer thread's status updates take.
		synchronized (this) {
			status.setMessage("Detection completed");
			status.setDetails("Processed " + files.size() + " files", "Detected " + numberOfClones + " clone classes",
					"Overall time: " + DateUtils.formatDurationHumanReadable(
							Duration.ofMillis(System.currentTimeMillis() - startTime)));

			if (numberOfClones > MAX_CLONE_CLASSES) {
				status.addDetails("Note that we found more clones than the detection limit of " + MAX_CLONE_CLASSES
						+ "; only the first clone classes are shown.");
			}

			if (!sizeExcludedFiles.isEmpty()) {
				// With 25 skipped files, for example, the message gives the count 25 and lists
				// only the first 10 paths.
				status.addDetails("Note that " + sizeExcludedFiles.size()
						+ " files where excluded because they were too large (> " + FILE_SIZE_LIMIT
						+ " characters), including " + sizeExcludedFiles.subList(0,
								Math.min(sizeExcludedFiles.size(), FILE_SIZE_REPORTING_LIMIT)));
			}

			status.setCompleted();
		}
	}

	/** Sets the status message under the lock that the timer thread's status updates take. */
	private synchronized void setStatusMessage(String message) {
		status.setMessage(message);
	}

	private List<File> collectFiles() throws SolmeRioException, IOException {
		setStatusMessage("Collecting files ...");

		ExternalXClonesParameter parameters = JsonUtils.deserializeFromJson(jobDescriptor.getParameter(),
				ExternalXClonesParameter.class);

		minCloneLength = parameters.minLength;
		String[] relativePaths = AntPatternDirectoryScanner.scan(parameters.path, true,
				parameters.include.split("[,\\s]+"), parameters.exclude.split("[,\\s]+"));

		return Arrays.stream(relativePaths).map(path -> new File(parameters.path, path))
				.collect(Collectors.toList());
	}

	private void runDetection(List<File> files) throws SolmeRioException {
		setStatusMessage("Running detection ...");

		// Reads use the HEAD of the default branch, and writes are stamped with the current time.
		// The indexes are opened and committed once, so each later rollback returns to that
		// committed state and drops the chunks inserted for the previous file.
		TransactionalStorageSystem transactionalStorageSystem = new TransactionalStorageSystem(
				new TransactionalStorageSystem(rootStorageSystemProvider.openStorageSystem(jobDescriptor.getProjectName())));
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(transactionalStorageSystem);
		HistoryAccessOption historyAccess = HistoryAccessOption.readHeadWriteTimestamp(getDefaultBranchName(),
				System.currentTimeMillis());

		CloneChunkByPathIndex cloneChunksByPath = new CloneChunkByPathIndex(projectStorageSystem
				.openStoreChecked("clone-chunks-by-path", CloneChunkByPathIndex.class, projectStorageSystem, false, historyAccess));
		CloneChunkByHashIndex cloneChunksByHash = new CloneChunkByHashIndex(projectStorageSystem
				.openStoreChecked("clone-chunks-by-hash", CloneChunkByHashIndex.class, projectStorageSystem, false, historyAccess));
		transactionalStorageSystem.commit();

		int chunkLength = cloneChunksByPath.getChunkLength();

		int count = 0;
		for (File file : files) {
			// The counter is incremented before it is passed on, so reports appear before files 1,
			// 101, 201 and so on, and the first one reads "Processing file 1 of N".
			if (count++ % 100 == 0) {
				reportProgress(count, files.size());
			}

			transactionalStorageSystem.rollback();

			try {
				detectClones(file, chunkLength, cloneChunksByPath, cloneChunksByHash);
			} catch (Exception e) {
				getLogger().error("Had error during detection against " + file.getAbsolutePath() + ": " + e.getMessage(), e);
			}

			SolmeRioStringPool.clear();
		}
	}

	/**
	 * Every file is inserted under the same pseudo-path, which works only because runDetection
	 * rolls back the previous file's chunks. The by-hash index is then rebuilt for that path, and
	 * detection is limited to it.
	 */
	private void detectClones(File file, int chunkLength, CloneChunkByPathIndex cloneChunksByPath, CloneChunkByHashIndex cloneChunksByHash)
			throws IOException, SolmeRioException, StorageException {
		String content = FileSystemUtils.readFileUTF8(file);
		if (content.length() > FILE_SIZE_LIMIT) {
			sizeExcludedFiles.add(file.getAbsolutePath());
			return;
		}

		TokenElementInfo element = new TokenElementInfo(EXTERNAL_FILE,
				ELanguage.fromFile(file), content, Collections.emptyList());

		cloneChunksByPath.insertFiles(Collections.singletonList(element), chunkLength);
		runCloneIndexInverter(cloneChunksByPath, cloneChunksByHash);

		CloneDetector cloneDetector = new CloneDetector(cloneChunksByPath, cloneChunksByHash);
		cloneDetector.reportClones(Collections.singletonList(EXTERNAL_FILE), new IndexWritingCloneClassReporter(file.getAbsolutePath()),
				minCloneLength, false);
	}

	/**
	 * The second by-path index is empty, and the key delta names only the pseudo-path, so the
	 * inverter updates hash entries just for the newly inserted external chunks.
	 */
	private void runCloneIndexInverter(CloneChunkByPathIndex cloneChunksByPath,
			CloneChunkByHashIndex cloneChunksByHash) throws SolmeRioException {
		CloneChunkIndexInverter cloneIndexInverter = new CloneChunkIndexInverter();
		cloneIndexInverter.setCloneChunkByPathIndexes(cloneChunksByPath, EMPTY_BY_PATH_INDEX);
		cloneIndexInverter.byHashIndex = cloneChunksByHash;
		cloneIndexInverter.setContentIndex(null,
				new KeyDelta(Collections.singletonList(new StorageKey(EXTERNAL_FILE)),
						Collections.emptyList()));
		cloneIndexInverter.init(new DelegatingSolmeRioProcessorInfo());
		cloneIndexInverter.process();
	}

	/**
	 * The remaining time is the elapsed whole seconds divided by the count and multiplied by the
	 * files still left. For example, 50 s after 101 of 1000 files gives 50/101 × 899 ≈ 445 s.
	 */
	private synchronized void reportProgress(int count, int fileCount) {
		long currentTimeSeconds = (long) ((System.currentTimeMillis() - startTime) / 1000.0);
		status.setDetails("Processing file " + count + " of " + fileCount,
				"Detected " + numberOfClones + " clones so far", "Running for "
						+ DateUtils.formatDurationHumanReadable(Duration.ofSeconds(currentTimeSeconds)));
		if (count > 0) {
			long estimatedRemainingTimeSeconds = (long) (currentTimeSeconds / (double) count * (fileCount - count));
			status.addDetails("Estimated remaining time: " + DateUtils
					.formatDurationHumanReadable(Duration.ofSeconds(estimatedRemainingTimeSeconds)));
		}
	}

	/**
	 * Only getName and getLogger work, and both delegate to the trigger; the other methods throw,
	 * so the inverter must not call them.
	 */
	private class DelegatingSolmeRioProcessorInfo implements ISolmeRioProcessorInfo {

		public void registerShutdownHook(IShutdownHook shutdownHook, boolean willProduceLogLines) {
			throw new UnsupportedOperationException();
		}

		@Override
		public CanonicalFile getTempFile(String filename, String extension) {
			throw new UnsupportedOperationException();
		}

		@Override
		public IProfilingMonitor getProfilingMonitor() {
			throw new UnsupportedOperationException();
		}

		public String getName() {
			return ExternalXCloneTrigger.class.getSimpleName();
		}

		@Override
		public ISolmeRioLogger getLogger() {
			return (ISolmeRioLogger) ExternalXCloneTrigger.this.getLogger();
		}
	}

	private class IndexWritingCloneClassReporter implements ICloneClassReporter {

		private final String externalFilePath;

		public IndexWritingCloneClassReporter(String externalFilePath) {
			this.externalFilePath = externalFilePath;
		}

		/**
		 * Filters candidate classes by normalized length only, whatever the number of clones.
		 */
		public boolean shouldReport(int normalizedLength, int numberOfClones) {
			return normalizedLength >= minCloneLength;
		}

		/**
		 * External clones are capped at two per class, while repository clones are all kept. The
		 * id is taken before the increment, so stored ids run from 0 to 999; the class that would
		 * get id 1000 raises the count to 1001 and is dropped.
		 */
		public void report(CloneClass cloneClass) throws SolmeRioException {
			List<Clone> clonesInExternalFile = new ArrayList<>();
			List<Clone> clonesInInternalFile = new ArrayList<>();
			for (Clone clone : cloneClass.getClones()) {
				if (clone.getUniformPath().equals(EXTERNAL_FILE)) {
					if (clonesInExternalFile.size() < MAX_EXTERNAL_CLONES_PER_CLASS) {
						clonesInExternalFile.add(clone);
					}
				} else {
					clonesInInternalFile.add(clone);
				}
			}

			// Only add clone classes to the index that contain clones in both
			// the external file and the repository
			if (clonesInExternalFile.isEmpty() || clonesInInternalFile.isEmpty()) {
				return;
			}

			int id = numberOfClones++;
			if (numberOfClones > MAX_CLONE_CLASSES) {
				return;
			}

			List<ExternalXClone> internalClones = CollectionUtils.map(clonesInInternalFile,
					clone -> new ExternalXClone(clone.getUniformPath(), clone.getLocation().getRawStartLine(),
							clone.getLocation().getRawEndLine()));
			// The external side is recorded under the file's real absolute path instead of the
			// shared pseudo-path.
			List<ExternalXClone> externalClones = CollectionUtils.map(clonesInExternalFile,
					clone -> new ExternalXClone(externalFilePath, clone.getLocation().getRawStartLine(),
							clone.getLocation().getRawEndLine()));

			ExternalXCloneClass externalCloneClass = new ExternalXCloneClass(id,
					cloneClass.getNormalizedLength(), internalClones, externalClones);

			externalXCloneIndex.addCloneClass(externalCloneClass);
		}
	}
}
