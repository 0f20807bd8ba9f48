/*
 * For each token element added or changed in the content delta, rescans its text and
 * shallow-parses its stored tokens, then writes at most one scanner entry and at most one parser
 * entry per element into the parse-log index, each tagged with the current commit. The scanner
 * step works on the raw text. The parser step works on the element's tokens, preprocessed when the
 * language has a preprocessor, and maps the position of an incomplete entity back to a line in the
 * raw text.
 */
package com.melnevo.index.parse_log;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.PreprocessorFactory;
import eu.galriro.check.framework.scanner.IScanner;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerException;
import eu.galriro.check.framework.scanner.ScannerFactory;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/** Synchronizes parse log details. */
@ASolmeRioProcessor(description = "Stores the logs of the scanner and parser.")
public class ParseLogSynchronizer extends ContentIndexInputProcessorBase {

	/**
	 * Written by both save methods through persistLogEntry.
	 */
	@ASolmeRioFieldParameter(parameter = "parse-log", attribute = "rw-index", description = "The parse log index.")
	public ParseLogIndex parseLogIndex;

	/**
	 * Attached to every log entry written in this run.
	 */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	@Override
	public Object process() throws SolmeRioException {
		// Only added or changed keys are visited, so this processor never removes log entries for
		// deleted elements.
		List<String> keys = contentDelta.getAddedOrChangedKeysAsStrings();
		List<TokenElementInfo> values = contentIndex.getValues(keys);

		for (TokenElementInfo element : values) {
			// Scanner step runs before parser step; an exception from either leaves process and
			// skips the remaining elements.
			saveScannerWarningMessage(element);
			saveParserWarningMessage(element);
		}
		return null;
	}

	/**
	 * Scans the text again instead of using the stored tokens, because only a fresh scan yields
	 * the scanner exceptions; the collected tokens are not used afterwards.
	 */
	private void saveScannerWarningMessage(TokenElementInfo element) throws StorageException {
		IScanner scanner = ScannerFactory.newScanner(element.getLanguage(), element.getText(), element.getUniformPath());
		List<IToken> tokens = new ArrayList<>();
		List<ScannerException> exceptions = new ArrayList<>();
		try {
			// Fills both lists; the input is an in-memory string, so an IOException is treated as
			// an assertion failure.
			ScannerUtils.readTokens(scanner, tokens, exceptions);
		} catch (IOException e) {
			CCSMAssert.fail("This should be impossible (we work on strings)!");
		}

		if (!exceptions.isEmpty()) {
			ScannerException firstException = exceptions.get(0);
			// +1 since the scanner lines start counting at 0.
			parseLogIndex.persistLogEntry(new DetailedParseLogEntry(element.getUniformPath(), commit,
					firstException.getLineNumber() + 1, firstException.getMessage()));
		}
	}

	private void saveParserWarningMessage(TokenElementInfo element) throws SolmeRioException {
		// Languages without a shallow parser get no parser entry at all.
		if (!ShallowParserFactory.supportsLanguage(element.getLanguage())) {
			return;
		}

		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(element.getText());
		// Token offsets refer to the text after filter deletions; this transformer maps them back
		// to raw-text offsets so the line converter above can count lines in the original text.
		StringOffsetTransformer offsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());
		List<IToken> tokens = element.getTokens();
		try {
			Optional<IPreprocessor> preprocessor = PreprocessorFactory
					.createSimplePreprocessor(element.getLanguage());

			if (preprocessor.isPresent()) {
				// The preprocessed list replaces the stored tokens for parsing only; the element
				// itself is not changed.
				tokens = preprocessor.get().preprocess(element.getUniformPath(), tokens);
			}

			List<ShallowEntity> entities = CollectionUtils.asUnmodifiable(
					ShallowParserFactory.createParser(element.getLanguage())
							.parseTopLevel(tokens));
			// A null result means everything parsed completely and nothing is logged; otherwise
			// only this one entity is reported.
			ShallowEntity incomplete = ShallowEntityTraversalUtils.findIncompleteEntity(entities);
			if (incomplete != null) {
				String message = "Incompletely parsed node: " + incomplete.toLocalString();
				int rawStartOffset = offsetTransformer.getUnfilteredOffset(incomplete.getStartOffset());
				int startLine = lineOffsetConverter.getLine(rawStartOffset);
				parseLogIndex.persistLogEntry(new DetailedParseLogEntry(element.getUniformPath(), commit, startLine, message));
			}
		} catch (ShallowParserException e) {
			// Parser failures are rethrown, ending process for all remaining elements.
			throw new SolmeRioException(e);
		}
	}
}
