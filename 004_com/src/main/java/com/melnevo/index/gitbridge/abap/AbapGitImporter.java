package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.ZipToGitImporter;
import com.melnevo.index.gitbridge.ZipToGitImporterUtils;
import com.melnevo.index.gitbridge.abap.code_inspector.CodeInspectorGitImporter;

import eu.galriro.check.framework.util.abap.AbapCheckUtils;
import eu.galriro.solmerio.engine.testgap.scope.structure.abap.EBwDtpFields;
import eu.galriro.solmerio.engine.testgap.scope.structure.abap.EBwQueryFields;
import eu.galriro.solmerio.engine.testgap.scope.structure.abap.EBwTransformationFields;
import eu.galriro.solmerio.engine.testgap.scope.traces.abap.AbapTraceUtils;
import eu.galriro.solmerio.engine.testgap.melnevo.abap.AbapTableDumpXmlHandler;
import eu.galriro.solmerio.engine.testgap.melnevo.abap.BwPathTransformation;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * {@link ZipToGitImporter} for ABAP systems. Takes `object_meta_data.xml`,
 * `deleted.xml`, and `moved.xml` from exported archive and commits the files
 * accordingly.
 * <p>
 * This class is not thread-safe.
 */
public class AbapGitImporter implements AutoCloseable {

	private static final String BW_QUERIES_XML = "bw_queries.xml";
	private static final String BW_DTPS_XML = "bw_dtps.xml";
	private static final String BW_TRANSFORMATIONS_XML = "bw_transformations.xml";
	private static final String COMMIT_MESSAGE_DELETIONS_MOVES = "Deletions/moves";
	private static final String COMMIT_MESSAGE_COVERAGE = "Coverage";
	private static final String COMMIT_MESSAGE_INITIAL_IMPORT = "Start of incremental analysis of ABAP code";
	private static final String COMMIT_MESSAGE_SYNCHRONIZATION = "Sychronization after full ABAP export";

	/** Pattern to extract date of finished export from export log */
	private static final Pattern EXPORT_FINISHED_DATE_PATTERN = Pattern
			.compile(".*Export finished: (\\d\\d/\\d\\d/\\d\\d\\d\\d \\d\\d:\\d\\d:\\d\\d).*");
	/** Matches coverage files. Group 1 is the partition name. */
	private static final Pattern COVERAGE_FILE_NAME_PATTERN = Pattern.compile("procedure_covs_([^/]*).xml");
	private static final String COVERAGE_DEFAULT_PARTITION = "default";
	/** Folder in which we store the coverage data {@value} . */
	private static final String COVERAGE_FOLDER_NAME = "coverage";
	/** Extension of Melnevo coverage files {@value} . */
	private static final String COVERAGE_EXTENSION = "scov";

	/** Separator between procedure key and hit count in coverage file. */
	public static final String COVERAGE_FILE_COUNT_SEPARATOR = "->";
	/** Prefix of all processing options in coverage file. */
	public static final String COVERAGE_FILE_OPTION_PREFIX = "#";
	/** Option of generated coverage file to specify all-delta-analysis mode. */
	public static final String COVERAGE_FILE_ALL_DELTA_OPTION = COVERAGE_FILE_OPTION_PREFIX + "all-delta=";

	/** Pattern for an entry in the export log file. */
	private static final Pattern EXPORTER_LOG_PATTERN = Pattern.compile("^(INFO|WARN|ERROR) : (.*)$");

	/** Logger. */
	private final ILogger logger;

	/** User name used for commits not attributed to a specific user. */
	private static final String GENERIC_USER_NAME = "ABAP Importer";

	/** Domain used as the domain part of the email used for commits. */
	private final String emailDomain;

	/** Importer for export ZIP archives. */
	private final ZipToGitImporter zipImporter;

	/** The ZIP file being processed. */
	private ZipFile zipFile;

	/** Handles updates in the work tree. */
	private AbapWorkTreeManager workTreeManager;

	/** Reads and stores the archive's meta data. */
	private ExportMetaData exportMetaData;

	/** Whether the ZIP file to process contains ABAP source files. */
	private boolean zipContainsSources;

	/** Reads and stores ABAP source meta data. */
	private ObjectMetaData objectMetaData;

	/** Maximum time in seconds between commits within a commit info. */
	private final int maxCommitGapSeconds;

	/**
	 * Whether all updates that occurred in the last commit were incremental
	 * (i.e. the exporter had skipped unchanged files).
	 * 
	 * <p>
	 * This value is written as an option into the generated coverage files.
	 */
	private final boolean isAllDelta;

	/** Code Inspector importer for this export. */
	private CodeInspectorGitImporter codeInspectorImporter;

	/**
	 * Constructor.
	 *
	 * @param gitRepository
	 *            the path to the Git repository
	 */
	public AbapGitImporter(CanonicalFile gitRepository, String emailDomain, int maxCommitGapSeconds,
			boolean isAllDelta, ILogger logger) throws GitBridgeException {

		zipImporter = new ZipToGitImporter(gitRepository);
		this.emailDomain = emailDomain;
		this.maxCommitGapSeconds = maxCommitGapSeconds;
		this.isAllDelta = isAllDelta;
		this.logger = logger;
	}

	/**
	 * Updates the repository with the latest ZIP file of extracted files or a
	 * full synchronization export.
	 *
	 * @param zipFilePath
	 *            The ZIP file to be processed.
	 * @return true if commit(s) were performed, false otherwise.
	 */
	public boolean updateRepository(CanonicalFile zipFilePath) throws GitBridgeException {
		try (ZipFile zip = new ZipFile(zipFilePath, AbapUtils.ABAP_ZIP_ENCODING)) {
			logger.info("processing file " + zipFilePath);

			// Must be assigned before prepareToImport and the other helpers, which all read this
			// field.
			zipFile = zip;
			List<String> exporterLogMessages = StringUtils
					.splitLinesAsList(AbapGitImporterUtils.readContent(zipFile, "export_log.txt"));
			copyExportLogToWorkerLog(exporterLogMessages);

			prepareToImport(zipFilePath);

			boolean commitPerformed = false;

			// An empty repository always gets the initial import, even for a non-full export
			// (warned at 348).
			if (zipImporter.isInitialRepository()) {
				commitPerformed = performInitialImport();
			} else if (exportMetaData.isFullExport()) {
				commitPerformed = performSynchronisationCommit(exporterLogMessages);
			} else {
				commitPerformed = performIncrementalCommits();
			}

			// Runs after every branch, including ones that committed nothing.
			zipImporter.checkCleanWorkTree(zipFilePath.getName());

			if (commitPerformed) {
				logger.info(zipFilePath + " successfully commited to "
						+ zipImporter.getWorkTree().getAbsolutePath());
			}
			return commitPerformed;

		} catch (GitBridgeException e) {
			// The reset goes to the revision set by useHeadAsResetRevision in prepareToImport.
			zipImporter.resetGit();
			throw new GitBridgeException("Error during update of repository when importing " + zipFilePath
					+ ". Repository reseted.", e);
		} catch (IOException e) {
			// IOException arises only when opening or closing the archive. No reset is done.
			throw new GitBridgeException("Can't read zip file " + zipFilePath, e);
		}

	}

	/** Prepare importing by calculating meta data. */
	private void prepareToImport(CanonicalFile zipFileBeingProcessed) throws GitBridgeException {
		workTreeManager = new AbapWorkTreeManager(zipImporter, logger);
		exportMetaData = new ExportMetaData(zipFile, zipFileBeingProcessed);
		zipContainsSources = AbapGitImporterUtils.isZipFileContainingAbapSources(zipFile);

		// An empty repository has no last commit, so the epoch serves as the lower bound.
		Instant lastCommitTime = Instant.EPOCH;
		if (!zipImporter.isInitialRepository()) {
			lastCommitTime = zipImporter.getLastCommitTime();
		}

		if (zipContainsSources) {
			String objectMetaDataXml = AbapGitImporterUtils.readContent(zipFile, "object_meta_data.xml");
			objectMetaData = new ObjectMetaData(objectMetaDataXml, GENERIC_USER_NAME,
					exportMetaData.getToTime(), lastCommitTime, exportMetaData.getTimeZone(),
					maxCommitGapSeconds);
		}

		// Set before any extraction so BW objects are written at their transformed paths.
		zipImporter.setPathTransformation(createBwPathTransformation());
		zipImporter.useHeadAsResetRevision();

		codeInspectorImporter = new CodeInspectorGitImporter(zipImporter, zipFile);
	}

	/** Copy log messages from exporter to Melnevo log. */
	private void copyExportLogToWorkerLog(List<String> exporterLogMessages) {
		String lastSeverity = null;
		StringBuilder collectedMessages = new StringBuilder();

		for (String logMessage : exporterLogMessages) {
			Matcher m = EXPORTER_LOG_PATTERN.matcher(logMessage);

			if (m.matches()) {
				String currentSeverity = m.group(1);
				String currentMessage = m.group(2);

				/*
				 * Whenever the message severity changes, log the messages we
				 * have buffered until now and then reset the buffer. This way we
				 * can print multi line messages in a single log message and have
				 * better structured logging.
				 */
				if (!currentSeverity.equals(lastSeverity)) {
					logAbapExportMessage(lastSeverity, collectedMessages.toString());
					lastSeverity = currentSeverity;
					collectedMessages = new StringBuilder();
				}

				// Each message is prefixed with a newline, so a buffered block becomes one
				// multi-line log entry. Lines that do not match the pattern are dropped.
				collectedMessages.append("\n").append(currentMessage);
			}
		}
		logAbapExportMessage(lastSeverity, collectedMessages.toString());
	}

	/** Logs the given message. */
	private void logAbapExportMessage(String severity, String exporterMessage) {
		// The first severity change calls this with a null severity and an empty buffer, and so
		// does a log with no matching lines. Returning here keeps the switch from ever seeing
		// null.
		if (StringUtils.isEmpty(exporterMessage)) {
			return;
		}

		String message = " occured during ABAP export in SAP system" + exporterMessage;
		switch (severity) {
		case "ERROR":
			logger.error("Error " + message);
			break;
		case "WARN":
			logger.warn("Warning " + message);
			break;
		default:
			/* Info messages are not logged. */
			break;
		}
	}

	/** Commit a series of incremental changes. */
	private boolean performIncrementalCommits() throws GitBridgeException {
		SortedSet<CommitCluster> commitClusters;
		if (zipContainsSources) {
			commitClusters = objectMetaData.buildCommitClusters();
		} else {
			commitClusters = Collections.emptySortedSet();
		}

		// Deletions and moves must be staged before extraction, so that extracted content lands at
		// the moved paths and is not removed again.
		boolean commitPerformed = updateDeletionsAndMoves(getFirstOrLastCommitTime(commitClusters, true));

		extractZip();
		boolean hadClusteredCommit = addAndCommitByCommitClusters(commitClusters);
		boolean hadCoverageFiles = commitCoverageData(getFirstOrLastCommitTime(commitClusters, false));

		// All three steps run regardless; the result is true if any of them committed.
		return commitPerformed || hadClusteredCommit || hadCoverageFiles;
	}

	/**
	 * Commit the current file set as a synchronization commit, replacing any
	 * current changes unstaged changes by the content of the archive and
	 * committing with the archive's creation date.
	 * 
	 * <p>
	 * Files changed in the repository since the export time are reset to their
	 * HEAD content and are not added again.
	 */
	private boolean performSynchronisationCommit(List<String> exporterLogMessages) throws GitBridgeException {
		if (!zipContainsSources) {
			logger.error("Full synchronisation commit should be performed, but no ABAP source files in "
					+ zipFile + ". Aborting synchronisation.");
			return false;
		}

		logger.info("Synchronize repository with full export.");
		// Files committed after the export's to-time are newer than the archive. They are reset to
		// HEAD at 309 and left out of the add at 310, so the older export content does not revert
		// them.
		Set<String> changedFilesSince = zipImporter.getChangedFilesSince(exportMetaData.getToTime());

		// Clears everything except the coverage folder, so objects missing from the full export
		// show up as deletions in the synchronization commit.
		zipImporter.deleteWorkTreeContent(Collections.singleton(COVERAGE_FOLDER_NAME));

		// The work tree map is rebuilt from scratch because the work tree was just emptied.
		workTreeManager.reset();
		List<String> elementPaths = extractZip();

		zipImporter.replaceWithHead(new ArrayList<>(changedFilesSince));
		elementPaths.removeAll(changedFilesSince);

		add(elementPaths);
		zipImporter.update();

		Instant commitTime = readExportFinishedTime(exporterLogMessages);
		// The synchronization and coverage commits share one timestamp.
		boolean commitPerformed = commit(GENERIC_USER_NAME, commitTime, COMMIT_MESSAGE_SYNCHRONIZATION);
		boolean hadCoverageFiles = commitCoverageData(commitTime);

		return commitPerformed || hadCoverageFiles;
	}

	/** Read banner with the finish date from the export log. */
	private Instant readExportFinishedTime(List<String> exporterLogMessages) {
		// A finish time from the export meta data takes precedence over the log banner.
		if (exportMetaData.getExportFinishedTime() != null) {
			return exportMetaData.getExportFinishedTime();
		}

		// Only the last log line is checked for the "Export finished" banner.
		String lastLogLine = exporterLogMessages.get(exporterLogMessages.size() - 1);
		Matcher m = EXPORT_FINISHED_DATE_PATTERN.matcher(lastLogLine);
		if (m.matches()) {
			return AbapGitImporterUtils.buildExportLogDate(m.group(1), exportMetaData.getTimeZone())
					.toInstant();
		}

		logger.warn("Unable to retrive finish time for export, using export date to instead.");
		// Falls back to the export's to-time when no finish time is available.
		return exportMetaData.getToTime();
	}

	/** Add files to index. */
	private void add(List<String> elementPaths) throws GitBridgeException {
		zipImporter.add(elementPaths);
		codeInspectorImporter.updateCodeInspectorResultsFiles(elementPaths);
	}

	/** First commit to empty repository after initial full export. */
	private boolean performInitialImport() throws GitBridgeException {
		if (!exportMetaData.isFullExport()) {
			logger.warn("Initial commit to Git repository does not seem to be a full export.");
		}

		logger.info("Created new git repository at " + zipImporter.getWorkTree().getAbsolutePath());

		List<String> elementPaths = extractZip();
		add(elementPaths);
		// The initial import commits at the export's to-time and makes no coverage commit.
		return commit(GENERIC_USER_NAME, exportMetaData.getToTime(), COMMIT_MESSAGE_INITIAL_IMPORT);
	}

	/**
	 * Writes all files to the work tree. Returns a list of all file paths.
	 */
	private List<String> extractZip() throws GitBridgeException {
		// Without sources there is nothing to extract, and the RFC step and later adds get an
		// empty list.
		if (!zipContainsSources) {
			return Collections.emptyList();
		}

		List<String> elementPaths = workTreeManager.extractZipAndUpdateWorkTreeMap(zipFile);

		for (String path : elementPaths) {
			modifyRfcEnablementMetaData(path);
		}

		return elementPaths;
	}

	/**
	 * Adds or removes the RFC enablement meta data comments to the source code
	 * of the element provided in the object meta data. Does not do anything in
	 * case the source code already has the correct information.
	 */
	private void modifyRfcEnablementMetaData(String elementPath) {
		UniqueAbapElementName element = AbapUtils.createElementNameFromPath(elementPath);

		// If no flag is found, the element counts as not RFC enabled, so an existing marker is
		// removed.
		boolean isRfcEnabled = false;
		try {
			isRfcEnabled = objectMetaData.isRfcEnabled(element);
		} catch (GitBridgeException e) {
			logger.error("No RFC enablement flag found for " + elementPath, e);
		}

		try {
			String content = zipImporter.readContent(elementPath, AbapUtils.ABAP_ENCODING);
			List<String> contentLines = StringUtils.splitLinesAsList(content);
			boolean hasMetaComment = AbapCheckUtils.hasMetaCommentForRfcEnablement(contentLines);
			// Returning here leaves the file untouched, so no spurious diff is produced.
			if (isRfcEnabled == hasMetaComment) {
				// Already has the correct meta data comment
				return;
			}

			// If the file has the wrong meta data, we replace it with the
			// correct one.
			if (isRfcEnabled) {
				contentLines.add("*#$#* melnevo-meta[rfc-enabled] *#$#*");
			} else {
				// The marker is only ever appended as the last line (402), so removing it drops
				// the last line.
				contentLines.remove(contentLines.size() - 1);
			}

			// Lines are rejoined with CRLF.
			zipImporter.replaceContent(elementPath, StringUtils.concat(contentLines, "\r\n"),
					AbapUtils.ABAP_ENCODING);
		} catch (GitBridgeException e) {
			logger.error("Unable to add meta data for RFC enablement to source code of " + elementPath, e);
		}
	}

	/**
	 * Creates a {@link BwPathTransformation} from the data read from the export
	 * archive.
	 */
	private BwPathTransformation createBwPathTransformation() throws GitBridgeException {
		List<Map<EBwTransformationFields, String>> transformationRecords = parseTableDumpXml(
				BW_TRANSFORMATIONS_XML, EBwTransformationFields.class,
				EBwTransformationFields.RSTRAN.name());

		List<Map<EBwDtpFields, String>> dtpRecords = parseTableDumpXml(BW_DTPS_XML, EBwDtpFields.class,
				EBwDtpFields.RSBKDTP.name());

		List<Map<EBwQueryFields, String>> queryRecords = parseTableDumpXml(BW_QUERIES_XML,
				EBwQueryFields.class, EBwQueryFields.RSRREPDIR.name());

		return new BwPathTransformation(transformationRecords, dtpRecords, queryRecords);
	}

	/** Parse an XML file in the ZIP file containing the contents of BW tables. */
	private <E extends Enum<E>> List<Map<E, String>> parseTableDumpXml(String xmlFileName, Class<E> enumClass,
			String recordTag) throws GitBridgeException {
		// A missing BW table dump yields no records rather than an error.
		if (zipFile.getEntry(xmlFileName) == null) {
			return CollectionUtils.<Map<E, String>> emptyList();
		}

		AbapTableDumpXmlHandler<E> handler = new AbapTableDumpXmlHandler<>(enumClass, recordTag);
		String content = AbapGitImporterUtils.readContent(zipFile, xmlFileName);

		try {
			XMLUtils.parseSAX(content, handler);
		} catch (SAXException | IOException e) {
			throw new GitBridgeException("Unable to parse " + xmlFileName, e);
		}

		return handler.getRecords();
	}

	/**
	 * Returns the first or last cluster's time. With no clusters, returns the export's to-time, or
	 * 1 ms after HEAD when HEAD is newer.
	 */
	private Instant getFirstOrLastCommitTime(SortedSet<CommitCluster> commitClusters, boolean first)
			throws GitBridgeException {
		if (commitClusters.isEmpty()) {
			if (zipImporter.getLastCommitTime().isAfter(exportMetaData.getToTime())) {
				// Keeps new commits from being older than HEAD. Example: HEAD at 12:00:00.000 and
				// export to-time 11:00 gives 12:00:00.001.
				return zipImporter.getLastCommitTime().plusMillis(1);
			}
			return exportMetaData.getToTime();
		}

		if (first) {
			return commitClusters.first().getCommitTime();
		}

		return commitClusters.last().getCommitTime();
	}

	/**
	 * Add ABAP objects to the index and commit them, cluster by cluster.
	 * 
	 * @return whether commits were performed.
	 */
	private boolean addAndCommitByCommitClusters(SortedSet<CommitCluster> commitClusters) throws GitBridgeException {
		boolean commitPerformed = false;

		for (CommitCluster commit : commitClusters) {
			// Only the cluster's own elements are staged, so each commit holds just that cluster's
			// changes.
			List<String> paths = workTreeManager.getWorkTreePaths(commit.getElements());
			add(paths);
			// The non-short-circuit |= makes sure every cluster is committed.
			commitPerformed |= commit(commit.getCommitInfo().getUserName(), commit.getCommitTime(),
					commit.getCommitInfo().getCommitMessage());
		}

		return commitPerformed;
	}

	/** Update the index according to `deleted.xml` and `moved.xml`. */
	private boolean updateDeletionsAndMoves(Instant commitBefore) throws GitBridgeException {
		// All three are staged first and committed together once.
		boolean filesRemoved = removeDeletedObjects();
		boolean packagesMoved = movePackagePaths();
		boolean elementsMoved = moveElements();

		if (filesRemoved || elementsMoved || packagesMoved) {
			// Stamped 1 ms before the first content commit so deletions and moves come before the
			// commits that bring in new content. With no clusters and a HEAD newer than the
			// export, this is exactly the HEAD time.
			return commit("ABAP Importer", commitBefore.minusMillis(1), COMMIT_MESSAGE_DELETIONS_MOVES);
		}

		return false;
	}

	/** Adds and commits all recently generated coverage files to the index. */
	private boolean commitCoverageData(Instant commitTime) throws GitBridgeException {
		// matches() anchors the whole entry name, so only top-level entries named
		// procedure_covs_<partition>.xml are picked up.
		List<String> coverageEntryNames = zipFile.stream().map(ZipEntry::getName)
				.filter(name -> COVERAGE_FILE_NAME_PATTERN.matcher(name).matches())
				.collect(Collectors.toList());

		List<String> pathsToAdd = new ArrayList<>();

		for (String coverageEntryName : coverageEntryNames) {
			String coverageContent = AbapGitImporterUtils.readContent(zipFile, coverageEntryName);
			Matcher matcher = COVERAGE_FILE_NAME_PATTERN.matcher(coverageEntryName);
			CCSMAssert.isTrue(matcher.matches(), "Filtered for matching entries before!");

			// An empty partition maps to "default". Example: procedure_covs_.xml and
			// procedure_covs_default.xml both write coverage/default.scov, so the later entry
			// overwrites the earlier one. procedure_covs_nightly.xml becomes
			// coverage/nightly.scov.
			String partitionName = StringUtils.defaultIfNullOrEmpty(matcher.group(1), COVERAGE_DEFAULT_PARTITION);
			String path = COVERAGE_FOLDER_NAME + "/" + partitionName + "." + COVERAGE_EXTENSION;
			File targetFile = new File(zipImporter.getWorkTree(), path);

			try {
				FileSystemUtils.ensureParentDirectoryExists(targetFile);

				try (PrintWriter writer = new PrintWriter(targetFile)) {
					// The first line is the option, e.g. "#all-delta=true". Entry lines follow as
					// "<methodKey>-><count>".
					writer.println(COVERAGE_FILE_ALL_DELTA_OPTION + isAllDelta);

					// Sorting by method key makes the file content independent of map order, so
					// unchanged coverage yields no diff.
					AbapTraceUtils.readExecutionCounts(coverageContent).entrySet().stream()
							.sorted(Comparator.comparing(entry -> entry.getKey().getMethodKey()))
							.forEach(entry -> writer.println(entry.getKey().getMethodKey()
									+ COVERAGE_FILE_COUNT_SEPARATOR + entry.getValue()));

					// The path is recorded only after the file was written completely.
					pathsToAdd.add(path);
				}
			} catch (IOException e) {
				// A partly written file is removed so it cannot be staged later.
				targetFile.delete();
				throw new GitBridgeException("Failed to write file " + targetFile, e);
			} catch (SolmeRioException e) {
				targetFile.delete();
				throw new GitBridgeException("Failed to parse file " + coverageEntryName, e);
			}
		}

		zipImporter.add(pathsToAdd);

		return commit(GENERIC_USER_NAME, commitTime, COMMIT_MESSAGE_COVERAGE);
	}

	/**
	 * Commit with message: user name, email address, time, and message, where
	 * email address is built from user name and email domain.
	 * 
	 * @return whether respective commit was performed
	 */
	private boolean commit(String userName, Instant commitTime, String comment) throws GitBridgeException {
		// Example message: "Coverage", then on a new line "(import from ABC by export.zip).", or
		// "(by export.zip)." when no SAP system id is known.
		String zipFileName = StringUtils.getLastPart(zipFile.getName(), File.separatorChar);
		String message = comment + StringUtils.LINE_SEPARATOR + "("
				+ exportMetaData.getSapSystemId().map(s -> "import from " + s + " ").orElse("") + "by "
				+ zipFileName + ").";
		return zipImporter.commit(userName,
				ZipToGitImporterUtils.buildEmail(userName, emailDomain, "_"),
				commitTime, message, false);
	}

	/**
	 * Deletes ABAP element from work tree.
	 * 
	 * @return whether the element at hand or any file specified by it was
	 *         deleted
	 */
	private boolean removeObjectFromWorkTree(UniqueAbapElementName element) throws GitBridgeException {
		List<UniqueAbapElementName> elementsToDelete = new ArrayList<>();

		Set<UniqueAbapElementName> functionGroupIncludesForElement = getIncludesForFunctionGroup(element);

		// A function group is deleted through its tracked includes. Only if none are tracked is
		// the element itself deleted.
		if (!functionGroupIncludesForElement.isEmpty()) {
			elementsToDelete.addAll(functionGroupIncludesForElement);
		} else {
			elementsToDelete.add(element);
		}

		// Classes and interfaces also take their includes and local classes with them.
		if (element.getObjectType() == EAbapObjectType.CLAS || element.getObjectType() == EAbapObjectType.INTF) {
			elementsToDelete.addAll(getClassChildElements(element));
		}

		// True only if at least one file was actually removed.
		return workTreeManager.removeElementsFromWorkTree(elementsToDelete) > 0;
	}

	private Set<UniqueAbapElementName> getIncludesForFunctionGroup(UniqueAbapElementName functionGroup)
			throws GitBridgeException {
		if (functionGroup.getObjectType() != EAbapObjectType.FUGR) {
			return Collections.emptySet();
		}

		String functionGroupName = functionGroup.getObjectName();
		// Selects FUGR entries whose parsed path names this function group.
		return workTreeManager.getElementsFromWorkTree((element, path) -> {
			if (element.getObjectType() != EAbapObjectType.FUGR) {
				return false;
			}

			ParsedAbapElementPath parsedPath = AbapGitImporterUtils.buildParsedAbapElementPath(path);
			return parsedPath.getFunctionGroup().equals(functionGroupName);
		});
	}

	/**
	 * Stages deletions from deleted.xml in the Git index.
	 * 
	 * @return whether any file were deleted
	 */
	private boolean removeDeletedObjects() throws GitBridgeException {
		if (zipFile.getEntry("deleted.xml") == null) {
			return false;
		}

		String deletedXml = AbapGitImporterUtils.readContent(zipFile, "deleted.xml");
		DeletedElementsReader reader = new DeletedElementsReader(deletedXml);
		List<UniqueAbapElementName> deletedObjects = reader.getDeletedObjects();

		boolean wereFilesDeleted = false;
		for (UniqueAbapElementName elementToDelete : deletedObjects) {
			// The non-short-circuit |= makes sure every deleted object is processed.
			wereFilesDeleted |= removeObjectFromWorkTree(elementToDelete);
		}

		return wereFilesDeleted;
	}

	/**
	 * Stages ABAP objects moves specified in moved.xml in the Git index.
	 * 
	 * @return whether changes pointed out by moved.xml were found
	 */
	private boolean moveElements() throws GitBridgeException {
		if (zipFile.getEntry("moved.xml") == null) {
			return false;
		}

		String movedElementsXml = AbapGitImporterUtils.readContent(zipFile, "moved.xml");
		MovedElementsReader reader = new MovedElementsReader(movedElementsXml);

		for (ElementMove move : reader.getMoves()) {
			UniqueAbapElementName element = move.getElement();

			Set<UniqueAbapElementName> functionGroupIncludesForElement = getIncludesForFunctionGroup(
					element);
			if (!functionGroupIncludesForElement.isEmpty()) {
				for (UniqueAbapElementName includeElement : functionGroupIncludesForElement) {
					workTreeManager.moveElement(move, includeElement);
				}
			} else {
				workTreeManager.moveElement(move, element);
				moveClassAdditions(move, element);
			}
		}

		// Reports the presence of moves, even if none matched a tracked file.
		return reader.hasMoves();
	}

	private void moveClassAdditions(ElementMove move, UniqueAbapElementName element) throws GitBridgeException {
		if (element.getObjectType() == EAbapObjectType.CLAS || element.getObjectType() == EAbapObjectType.INTF) {
			for (UniqueAbapElementName classAddition : getClassChildElements(element)) {
				workTreeManager.moveElement(move, classAddition);
			}
		}
	}

	/**
	 * Stages changes to package paths from changed_packages.xml in the Git
	 * index.
	 * 
	 * @return whether changes were found
	 */
	private boolean movePackagePaths() throws GitBridgeException {
		if (zipFile.getEntry("changed_packages.xml") == null) {
			return false;
		}

		String changedPackagesPathsXml = AbapGitImporterUtils.readContent(zipFile, "changed_packages.xml");
		ChangedPackagePathsReader reader = new ChangedPackagePathsReader(changedPackagesPathsXml);

		for (Pair<String, String> fromTo : reader.getFromToPathsList()) {
			String sourcePath = fromTo.getFirst();
			String destinationPath = fromTo.getSecond();
			// Pairs with an empty side are skipped, but they still count toward hasChanges.
			if (!StringUtils.isEmpty(sourcePath) && !StringUtils.isEmpty(destinationPath)) {
				workTreeManager.movePath(sourcePath, destinationPath);
			}
		}

		return reader.hasChanges();
	}

	/**
	 * Returns all tracked subelements of the class element, i.e. abap includes
	 * and local classes.
	 */
	private Set<UniqueAbapElementName> getClassChildElements(UniqueAbapElementName classElement)
			throws GitBridgeException {
		return workTreeManager.getElementsFromWorkTree((element, path) -> {
			// Operator precedence makes this (not CLAS and not INTF) or the class itself, so only
			// CLAS/INTF entries other than the class are examined.
			if (element.getObjectType() != EAbapObjectType.CLAS
					&& element.getObjectType() != EAbapObjectType.INTF || element.equals(classElement)) {
				return false;
			}

			ParsedAbapElementPath parsedPath = AbapGitImporterUtils.buildParsedAbapElementPath(path);
			return parsedPath.getClassName().equals(classElement.getObjectName());
		});
	}

	/** Closes the resources used by this importer. */
	@Override
	public void close() {
		// zipFile has normally already been closed by updateRepository's try-with-resources.
		FileSystemUtils.close(zipFile);

		zipImporter.close();
	}
}
