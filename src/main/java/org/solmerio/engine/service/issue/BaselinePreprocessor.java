/*
 * Replaces each call of the query function "baseline" with a single NUMBER token. The call's
 * argument text is taken as a baseline name and looked up in the project's BaselineIndex. The
 * token carries that baseline's timestamp and keeps the position of the function token. A name
 * with no stored baseline stops the query with a parsing error.
 */
package org.solmerio.engine.service.issue;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.Token;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Replaces <code>baseline('name')</code> in a query by the timestamp of the baseline of the project, e.g. for
 * <code>created &gt; baseline('release 1')</code>.
 */
public class BaselinePreprocessor extends QueryFunctionPreprocessorBase {

	/** The project storage system holding the baselines. */
	private final SchemaAwareStorageSystem projectStorageSystem;

	/** Constructor. */
	public BaselinePreprocessor(SchemaAwareStorageSystem projectStorageSystem) {
		super("baseline");
		this.projectStorageSystem = projectStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	protected List<Token> replaceCall(Token functionToken, Token argument)
			throws QueryParsingException, StorageException {
		// The baseline name is the text of the argument token that requireArgument hands back.
		Token baselineName = requireArgument(functionToken, argument);
		BaselineInfo baseline = projectStorageSystem.openProjectIndex(BaselineIndex.class, null)
				.getValue(baselineName.getText());
		// An unknown name fails the whole query rather than silently matching nothing. The error
		// points at the name token, so the message marks the wrong name.
		if (baseline == null) {
			throw new QueryParsingException("Unknown baseline '" + baselineName.getText() + "'", baselineName);
		}
		// The timestamp is written in decimal, so a baseline stored with timestamp 1500 becomes
		// the NUMBER token "1500".
		return Collections.singletonList(new Token(EQueryTokenType.NUMBER, Long.toString(baseline.getTimestamp()),
				functionToken.getPosition()));
	}
}
