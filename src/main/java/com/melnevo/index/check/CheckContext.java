package com.melnevo.index.check;

import com.melnevo.index.metadata.IFileMetadata;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * The context that checks run in: the {@link TokenElementContext} of the analyzed file, the results of the global
 * extraction phases (read from the phase result indexes) and the findings that the checks create, collected per
 * uniform path. One context is reused for all files that a thread analyzes; {@link #reset(TokenElementInfo)} switches
 * it to the next file.
 */
public class CheckContext extends TokenElementContext implements ICheckContext, AutoCloseable {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The phase results by uniform path. */
	private final CheckPhaseResultIndex resultIndex;

	/** The phase results by extracted value. */
	private final InvertedCheckPhaseResultIndex invertedResultIndex;

	/** The findings created by the checks, by uniform path. */
	private final Map<String, List<IndexFinding>> findingsByPath = new HashMap<>();

	/** Instances of the phases whose results were read, used to recreate their values. */
	private final Map<Class<?>, IGlobalExtractionPhase<?, ?>> phaseInstances = new HashMap<>();

	/** The phase results ("Phase#value", or "Phase" for all its values) queried by the checks for the analyzed file. */
	private final TreeSet<String> queriedPhaseResults = new TreeSet<>();

	/** The check that is currently executed (the one that findings are created for). */
	private CheckInfo checkInfo;

	/** The metadata of the analyzed file. */
	private List<IFileMetadata> fileMetadata = new ArrayList<>();

	/** Constructor. */
	public CheckContext(CheckPhaseResultIndex resultIndex, InvertedCheckPhaseResultIndex invertedResultIndex) {
		super(new Log4jSolmeRioLogger());
		this.resultIndex = resultIndex;
		this.invertedResultIndex = invertedResultIndex;
	}

	/** Switches to the given file and drops findings that were created for it before (it is analyzed anew). */
	@Override
	public void reset(TokenElementInfo tokenElement) {
		super.reset(tokenElement);
		findingsByPath.remove(tokenElement.getUniformPath());
		fileMetadata = new ArrayList<>();
		queriedPhaseResults.clear();
	}

	/** Sets the metadata of the analyzed file. */
	public void setFileMetadata(List<IFileMetadata> fileMetadata) {
		this.fileMetadata = new ArrayList<>(fileMetadata);
	}

	/** Sets the check that runs next; its findings carry its name and group. */
	public void setCheckInfo(CheckInfo checkInfo) {
		this.checkInfo = checkInfo;
	}

	/** Returns the name of the executed check (or "phase" if none is set). */
	@Override
	public String getCheckName() {
		if (checkInfo == null) {
			return super.getCheckName();
		}
		return checkInfo.getName();
	}

	/** Returns the findings created so far by uniform path. */
	public ListMap<String, IndexFinding> getUniformPathToFindings() {
		ListMap<String, IndexFinding> result = new ListMap<>();
		for (Map.Entry<String, List<IndexFinding>> entry : findingsByPath.entrySet()) {
			result.addAll(entry.getKey(), entry.getValue());
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public List<String> listAllPhaseValues(Class<? extends IGlobalExtractionPhase<?, ?>> phase) {
		// the file depends on every value of the phase
		queriedPhaseResults.add(phase.getSimpleName());
		try {
			return new ArrayList<>(invertedResultIndex.getAllKeysCached(phase));
		} catch (StorageException e) {
			throw new IllegalStateException("Cannot read the values of phase " + phase.getSimpleName(), e);
		}
	}

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings("unchecked")
	public <V extends IExtractedValue<?>> Function<String, List<V>> accessPhaseInvertedResult(
			Class<? extends IGlobalExtractionPhase<?, ?>> phase) {
		IGlobalExtractionPhase<?, Object> phaseInstance = (IGlobalExtractionPhase<?, Object>) getPhaseInstance(phase);
		return value -> {
			queriedPhaseResults.add(phase.getSimpleName() + "#" + value);
			List<IExtractedValue<java.io.Serializable>> rawValues;
			try {
				rawValues = invertedResultIndex.getValuesCached(phase, value);
			} catch (StorageException e) {
				throw new IllegalStateException("Cannot read the results of phase " + phase.getSimpleName(), e);
			}
			if (rawValues.isEmpty()) {
				return null;
			}
			List<V> result = new ArrayList<>();
			for (IExtractedValue<?> rawValue : rawValues) {
				result.add((V) phaseInstance.createValue(rawValue.getUniformPath(), rawValue.getValue(),
						rawValue.getAdditionalInformation()));
			}
			return result;
		};
	}

	/** Returns an instance of the given phase (created once with its no-argument constructor). */
	private IGlobalExtractionPhase<?, ?> getPhaseInstance(Class<? extends IGlobalExtractionPhase<?, ?>> phase) {
		return phaseInstances.computeIfAbsent(phase, phaseClass -> {
			try {
				return phase.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot instantiate phase " + phase.getName(), e);
			}
		});
	}

	/** {@inheritDoc} */
	@Override
	public void createFindingForOffsets(String message, int startOffset, int endOffset,
			ECodeViewOption.ETextViewOption view) throws CheckException {
		String text = getTextContent(view);
		if (startOffset < 0 || endOffset > text.length() || startOffset > endOffset) {
			throw new CheckException("Invalid finding region " + startOffset + "-" + endOffset + " in "
					+ getUniformPath() + " (length " + text.length() + ")");
		}
		int lastOffset = Math.max(startOffset, endOffset - 1);
		int rawStartOffset = startOffset;
		int rawEndOffset = lastOffset;
		if (view == ECodeViewOption.ETextViewOption.FILTERED_CONTENT) {
			rawStartOffset = offsetTransformer.getUnfilteredOffset(startOffset);
			rawEndOffset = offsetTransformer.getUnfilteredOffset(lastOffset);
		}
		addFinding(message, rawStartOffset, rawEndOffset);
	}

	/** {@inheritDoc} */
	@Override
	public void createFindingForLines(String message, int startLine, int endLine) throws CheckException {
		if (!filteredLineOffsetConverter.isValidLine(startLine) || !filteredLineOffsetConverter.isValidLine(endLine)
				|| startLine > endLine) {
			throw new CheckException("Invalid finding lines " + startLine + "-" + endLine + " in " + getUniformPath());
		}
		String text = getTextContent();
		int startOffset = filteredLineOffsetConverter.getOffset(startLine);
		int endLineEnd = text.length();
		if (filteredLineOffsetConverter.isValidLine(endLine + 1)) {
			endLineEnd = filteredLineOffsetConverter.getOffset(endLine + 1);
		}
		int endLineStart = filteredLineOffsetConverter.getOffset(endLine);
		// the last character of the end line without its line break
		int lastOffset = endLineEnd - 1;
		while (lastOffset > endLineStart && isLineBreak(text.charAt(lastOffset))) {
			lastOffset--;
		}
		lastOffset = Math.max(Math.max(lastOffset, endLineStart), startOffset);
		addFinding(message, offsetTransformer.getUnfilteredOffset(startOffset),
				offsetTransformer.getUnfilteredOffset(lastOffset));
	}

	/** Returns whether the character ends a line. */
	private static boolean isLineBreak(char character) {
		return character == '\n' || character == '\r';
	}

	/**
	 * Stores a finding of the executed check for the analyzed file, from the first to the last character (both
	 * inclusive) of the unfiltered text.
	 */
	private void addFinding(String message, int rawStartOffset, int rawEndOffset) throws CheckException {
		if (checkInfo == null) {
			throw new CheckException("No check is set to create the finding '" + message + "' for");
		}
		String uniformPath = getUniformPath();
		TextRegionLocation location = new TextRegionLocation(uniformPath, uniformPath, rawStartOffset, rawEndOffset,
				unfilteredLineOffsetConverter.getLine(rawStartOffset),
				unfilteredLineOffsetConverter.getLine(rawEndOffset));
		findingsByPath.computeIfAbsent(uniformPath, path -> new ArrayList<>())
				.add(new IndexFinding(checkInfo.getName(), checkInfo.getGroupName(), message, location));
	}

	/**
	 * Stores the phase results that the checks queried for the analyzed file as its dependencies and forgets them.
	 */
	public void persistAndResetPhaseQueryInformation(CheckPhaseResultDependencyIndex dependencyIndex)
			throws StorageException {
		dependencyIndex.setDependencies(getUniformPath(), new ArrayList<>(queriedPhaseResults));
		queriedPhaseResults.clear();
	}

	/** Ends the analysis of the current file: the check and the file metadata are dropped, the findings stay. */
	@Override
	public void close() {
		checkInfo = null;
		fileMetadata = new ArrayList<>();
	}

	/** Passes the messages of the checks' logger to log4j. */
	private static class Log4jSolmeRioLogger implements ISolmeRioLogger {

		/** {@inheritDoc} */
		@Override
		public void debug(Object message) {
			LOGGER.debug(message);
		}

		/** {@inheritDoc} */
		@Override
		public void debug(Object message, Throwable throwable) {
			LOGGER.debug(message, throwable);
		}

		/** {@inheritDoc} */
		@Override
		public void info(Object message) {
			LOGGER.info(message);
		}

		/** {@inheritDoc} */
		@Override
		public void info(Object message, Throwable throwable) {
			LOGGER.info(message, throwable);
		}

		/** {@inheritDoc} */
		@Override
		public void warn(Object message) {
			LOGGER.warn(message);
		}

		/** {@inheritDoc} */
		@Override
		public void warn(Object message, Throwable throwable) {
			LOGGER.warn(message, throwable);
		}

		/** {@inheritDoc} */
		@Override
		public void error(Object message) {
			LOGGER.error(message);
		}

		/** {@inheritDoc} */
		@Override
		public void error(Object message, Throwable throwable) {
			LOGGER.error(message, throwable);
		}
	}
}
