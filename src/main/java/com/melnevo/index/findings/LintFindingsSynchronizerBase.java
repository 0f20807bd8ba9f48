package com.melnevo.index.findings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base class of the processors that run an external lint tool on the added and changed elements of the content index
 * whose file extension the tool supports, and synchronize the findings of its report into a findings partition: the
 * findings of the linted elements replace their earlier ones, those of deleted elements are removed.
 */
public abstract class LintFindingsSynchronizerBase extends ContentIndexInputProcessorBase {

	/** The index to synchronize the findings to. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The index to synchronize the findings to.")
	public FindingsIndex findingsIndex;

	/** The index to read the findings schema from. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to read the schema from.")
	public FindingsSchemaIndex schemaIndex;

	/** Resolves the paths of the report to uniform paths. */
	@ASolmeRioFieldParameter(parameter = "path-lookup", attribute = "r-index", description = "Resolves the paths of the report to uniform paths.")
	public PathLookupIndex pathLookupIndex;

	/** The findings partition of the tool. */
	private final String findingPartition;

	/** The file extensions (without dot) the tool supports. */
	private final Set<String> supportedFileExtensions;

	/** Constructor. */
	protected LintFindingsSynchronizerBase(String findingPartition, Set<String> supportedFileExtensions) {
		this.findingPartition = findingPartition;
		this.supportedFileExtensions = supportedFileExtensions;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		List<TokenElementInfo> elements = new ArrayList<>();
		for (TokenElementInfo element : contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings())) {
			if (element != null && supportedFileExtensions
					.contains(FileSystemUtils.getFileExtension(element.getUniformPath()))) {
				elements.add(element);
			}
		}
		findingsIndex.removeFindings(findingPartition, contentDelta.getDeletedKeysAsStrings());
		if (elements.isEmpty()) {
			return null;
		}
		Optional<String> report = executeLint(elements);
		ListMap<String, IndexFinding> findings = report.isPresent() ? parseReport(report.get()) : new ListMap<>();
		PairList<String, ArrayList<IndexFinding>> findingsByPath = new PairList<>();
		for (TokenElementInfo element : elements) {
			List<IndexFinding> elementFindings = findings.getCollection(element.getUniformPath());
			findingsByPath.add(element.getUniformPath(),
					elementFindings == null ? new ArrayList<>() : new ArrayList<>(elementFindings));
		}
		findingsIndex.setFindings(findingPartition, findingsByPath, schemaIndex.getFindingsSchema());
		return null;
	}

	/** Runs the tool on the elements and returns its report, or empty if it produced none. */
	protected abstract Optional<String> executeLint(List<TokenElementInfo> tokenElements) throws SolmeRioException;

	/** Parses the report of the tool into findings by uniform path. */
	protected abstract ListMap<String, IndexFinding> parseReport(String reportContent) throws SolmeRioException;

	/**
	 * Returns the configured executable if it is an executable file, otherwise the default name, which is looked up on
	 * the system path when run.
	 */
	protected static String getExecutablePath(String configuredPath, String defaultName, ILogger logger) {
		if (configuredPath == null) {
			return defaultName;
		}
		if (new File(configuredPath).canExecute()) {
			return configuredPath;
		}
		logger.warn("Executable " + configuredPath + " not found, using " + defaultName + " from the system path.");
		return defaultName;
	}

	/** Returns whether a settings file is given and readable; an unreadable one is logged. */
	protected static boolean checkSettingsFile(String settingsFile, ILogger logger) {
		if (settingsFile == null) {
			return false;
		}
		if (new File(settingsFile).canRead()) {
			return true;
		}
		logger.warn("Settings file " + settingsFile + " is not readable, using the default settings.");
		return false;
	}
}
