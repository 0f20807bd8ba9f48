package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * A shallow parser: finds the entities (types, methods, attributes, statements) of a token stream without a full
 * grammar. Text it cannot parse ends up in entities marked as incomplete.
 */
public interface IShallowParser {

	/** Parses the tokens of a file and returns its top-level entities. */
	List<ShallowEntity> parseTopLevel(List<IToken> tokens);
}
