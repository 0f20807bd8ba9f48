package eu.galriro.check.framework.typetracker.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeInfoExtractor;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Extracts the variables declared by ABAP statements (<code>DATA name TYPE type.</code> and its relatives, also in
 * chained form) and by method definitions (<code>IMPORTING/EXPORTING/CHANGING/RETURNING name TYPE type</code>).
 */
public class AbapTypeInfoExtractor implements ITypeInfoExtractor {

	/** The subtypes of ABAP statements that declare variables. */
	public static final Set<String> VARIABLE_DECLARATION_SUBTYPES = Set.of("data", "class-data", "statics",
			"constants", "field-symbols", "parameters", "select-options", "ranges", "tables");

	/** The words that introduce parameter groups of method definitions. */
	private static final Set<String> PARAMETER_KINDS = Set.of("importing", "exporting", "changing", "returning",
			"tables");

	/** {@inheritDoc} */
	@Override
	public List<TypedVariable> extract(ShallowEntity entity) {
		List<TypedVariable> result = new ArrayList<>();
		List<IToken> tokens = entity.ownStartTokens();
		if (entity.getType() == EShallowEntityType.STATEMENT
				&& VARIABLE_DECLARATION_SUBTYPES.contains(entity.getSubtype())) {
			extractDeclarations(tokens, 1, entity, new ArrayList<>(), result);
		} else if (entity.getType() == EShallowEntityType.METHOD
				|| "methods".equals(entity.getSubtype()) || "class-methods".equals(entity.getSubtype())) {
			List<IToken> modifiers = new ArrayList<>();
			for (int i = 0; i < tokens.size(); i++) {
				String word = tokens.get(i).getText().toLowerCase(Locale.ROOT);
				if (PARAMETER_KINDS.contains(word)) {
					modifiers = List.of(tokens.get(i));
				} else if (!modifiers.isEmpty() && (word.equals("type") || word.equals("like")) && i > 0) {
					addVariable(tokens, i, entity, modifiers, result);
				}
			}
		}
		return result;
	}

	/** Extracts "name TYPE type" declarations, separated by commas, starting at the given index. */
	private static void extractDeclarations(List<IToken> tokens, int start, ShallowEntity entity,
			List<IToken> modifiers, List<TypedVariable> result) {
		for (int i = start; i < tokens.size(); i++) {
			String word = tokens.get(i).getText().toLowerCase(Locale.ROOT);
			if ((word.equals("type") || word.equals("like")) && i > start) {
				addVariable(tokens, i, entity, modifiers, result);
			}
		}
	}

	/** Adds the variable whose TYPE/LIKE keyword stands at the given index. */
	private static void addVariable(List<IToken> tokens, int typeKeywordIndex, ShallowEntity entity,
			List<IToken> modifiers, List<TypedVariable> result) {
		IToken nameToken = tokens.get(typeKeywordIndex - 1);
		if (nameToken.getType() == ETokenType.RPAREN && typeKeywordIndex >= 3) {
			// VALUE(name) or REFERENCE(name)
			nameToken = tokens.get(typeKeywordIndex - 2);
		}
		StringBuilder type = new StringBuilder();
		for (int j = typeKeywordIndex + 1; j < tokens.size(); j++) {
			ETokenType tokenType = tokens.get(j).getType();
			if (tokenType == ETokenType.COMMA || tokenType == ETokenType.DOT) {
				break;
			}
			String text = tokens.get(j).getText();
			if (text.equalsIgnoreCase("value") || text.equalsIgnoreCase("optional")
					|| text.equalsIgnoreCase("default") || text.equalsIgnoreCase("reference")) {
				break;
			}
			String lower = text.toLowerCase(Locale.ROOT);
			if (PARAMETER_KINDS.contains(lower) || lower.equals("raising") || lower.equals("exceptions")) {
				break;
			}
			if (j + 1 < tokens.size()) {
				String next = tokens.get(j + 1).getText().toLowerCase(Locale.ROOT);
				if (next.equals("type") || next.equals("like")) {
					// the current token is the name of the next parameter
					break;
				}
			}
			if (type.length() > 0) {
				type.append(' ');
			}
			type.append(text);
		}
		result.add(new TypedVariable(nameToken.getText(), type.toString(), modifiers, entity));
	}
}
