package org.solmerio.engine.index.dependencies.iec;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.IdentifierDependencyExtractorBase;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extracts the dependencies of Structured Text files: on the known types they name, and on the files writing
 * (<code>x := ...</code>) a variable they use, as recorded in the {@link StructuredTextVariableWriteIndex}.
 */
public class StructuredTextDependencyExtractor extends IdentifierDependencyExtractorBase {

	/** The index of the variable writes; without it, no variable write dependencies are extracted. */
	private StructuredTextVariableWriteIndex stVariableWriteIndex;

	/** Constructor. */
	public StructuredTextDependencyExtractor() {
		super(ETokenType.DOT);
	}

	/** Sets the index of the variable writes. */
	public void setStVariableDependencyIndex(StructuredTextVariableWriteIndex stVariableWriteIndex) {
		this.stVariableWriteIndex = stVariableWriteIndex;
	}

	/** Records the variables that the file writes in the index. */
	public void registerVariableWrites(TokenElementInfo element, ISolmeRioLogger logger) throws StorageException {
		stVariableWriteIndex.setValue(element.getUniformPath(), getWrittenVariables(element));
	}

	/** Removes the variables that the file writes from the index. */
	public static void unregisterVariableWrites(TokenElementInfo element, StructuredTextVariableWriteIndex index)
			throws StorageException {
		index.removeValue(element.getUniformPath());
	}

	/** Returns the (lower-case, as Structured Text ignores case) names of the variables assigned in the file. */
	private static ArrayList<String> getWrittenVariables(TokenElementInfo element) {
		List<IToken> tokens = getRawTokensWithoutComments(element);
		ArrayList<String> variables = new ArrayList<>();
		for (int i = 0; i + 2 < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.IDENTIFIER && tokens.get(i + 1).getType() == ETokenType.COLON
					&& tokens.get(i + 2).getType() == ETokenType.EQ
					&& tokens.get(i + 1).getEndOffset() == tokens.get(i + 2).getOffset()) {
				variables.add(tokens.get(i).getText().toLowerCase(Locale.ROOT));
			}
		}
		return variables;
	}

	/** {@inheritDoc} */
	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo, ISolmeRioLogger logger)
			throws SolmeRioException {
		List<TypeDependencies> result = new ArrayList<>(super.extractDependencies(tokenElementInfo, logger));
		if (stVariableWriteIndex == null) {
			return result;
		}
		ListMap<String, ElementLocation> writers = new ListMap<>();
		for (Pair<String, ArrayList<String>> entry : stVariableWriteIndex.getAllEntries()) {
			if (entry.getFirst().equals(uniformPath)) {
				continue;
			}
			for (int i = 0; i < identifiers.size(); i++) {
				String variable = StringUtils.getLastPart(identifiers.getFirst(i), '.').toLowerCase(Locale.ROOT);
				if (entry.getSecond().contains(variable)) {
					writers.add(entry.getFirst(), identifiers.getSecond(i));
				}
			}
		}
		result.add(new TypeDependencies(uniformPath, writers));
		return result;
	}
}
