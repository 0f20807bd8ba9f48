package com.melnevo.index.audit.analysis.redundantliterals;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Counts the string literals of the stored files in the {@link RedundantLiteralIndex}: the former literals of the
 * changed and deleted files lose the file's count, the literals of the changed files count their occurrences in it.
 */
@ASolmeRioProcessor(description = "Counts the string literals of the files.")
public class RedundantLiteralSynchronizer extends ContentIndexInputProcessorBase {

	/** The literals with their occurrences per file. */
	@ASolmeRioFieldParameter(parameter = RedundantLiteralIndex.INDEX_NAME, attribute = "rw-index", description = "The literals with their occurrences per file.")
	public RedundantLiteralIndex literalIndex;

	/** The content index before the commit. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-prev-index", description = "The content index before the commit.")
	public TokenElementIndex previousContentIndex;

	/** The changed literals, with their occurrences per file. */
	private final Map<String, CounterSet<String>> changedLiterals = new HashMap<>();

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		for (String uniformPath : contentDelta.getAllKeysAsStrings()) {
			TokenElementInfo previous = previousContentIndex.getValue(uniformPath);
			if (previous != null) {
				for (String literal : getLiterals(previous)) {
					getOccurrences(literal).remove(uniformPath);
				}
			}
		}
		for (TokenElementInfo element : contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings())) {
			for (String literal : getLiterals(element)) {
				getOccurrences(literal).inc(element.getUniformPath());
			}
		}
		for (Map.Entry<String, CounterSet<String>> literal : changedLiterals.entrySet()) {
			if (literal.getValue().getKeys().isEmpty()) {
				literalIndex.removeValue(literal.getKey());
			} else {
				literalIndex.setValue(literal.getKey(), literal.getValue());
			}
		}
		return null;
	}

	/** Returns the string literals of the file as written (with their quotes), one per occurrence. */
	private static List<String> getLiterals(TokenElementInfo element) {
		List<String> literals = new ArrayList<>();
		for (IToken token : element.getTokens()) {
			if (token.getType() == ETokenType.STRING_LITERAL) {
				literals.add(token.getText());
			}
		}
		return literals;
	}

	/** Returns the occurrences of the literal per file, read from the index on first use. */
	private CounterSet<String> getOccurrences(String literal) throws StorageException {
		CounterSet<String> occurrences = changedLiterals.get(literal);
		if (occurrences == null) {
			occurrences = literalIndex.getValue(literal);
			if (occurrences == null) {
				occurrences = new CounterSet<>();
			}
			changedLiterals.put(literal, occurrences);
		}
		return occurrences;
	}
}
