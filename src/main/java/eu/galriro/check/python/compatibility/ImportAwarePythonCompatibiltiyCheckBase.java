package eu.galriro.check.python.compatibility;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base class for Python compatibility checks whose findings are not reported in modules that import a compatibility
 * replacement (e.g. <code>from __future__ import division</code>).
 */
public abstract class ImportAwarePythonCompatibiltiyCheckBase extends CheckImplementationBase {

	/** Reports the matches of the patterns in the statements, unless the module imports the replacement. */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> entities = select("//*");
		Set<String> imports = collectImports(entities);
		for (PythonImportAwareFindingsPattern findingsPattern : getFindingPatterns()) {
			String allowedIfImported = findingsPattern.getAllowedIfImported();
			if (allowedIfImported != null && imports.contains(allowedIfImported)) {
				continue;
			}
			for (ShallowEntity entity : entities) {
				if (entity.getType() == EShallowEntityType.META) {
					continue;
				}
				for (TokenPatternMatch match : findingsPattern.getPattern().findAll(entity.ownStartTokens())) {
					List<IToken> tokens = match.hasGroup(0) ? match.groupTokens(0) : match.matchedTokens();
					if (!tokens.isEmpty()) {
						createFinding(findingsPattern.getMessage(tokens), tokens.get(0),
								tokens.get(tokens.size() - 1));
					}
				}
			}
		}
	}

	/**
	 * Returns the imported names of the module: <code>import a.b</code> yields "a.b", <code>from a import b, c</code>
	 * yields "a.b" and "a.c".
	 */
	private static Set<String> collectImports(List<ShallowEntity> entities) {
		Set<String> imports = new HashSet<>();
		for (ShallowEntity entity : entities) {
			if (!"import".equals(entity.getSubtype())) {
				continue;
			}
			List<IToken> tokens = entity.ownStartTokens();
			if (tokens.isEmpty()) {
				continue;
			}
			String module = "";
			int start = 0;
			if (tokens.get(0).getType() == ETokenType.FROM) {
				StringBuilder name = new StringBuilder();
				int i = 1;
				while (i < tokens.size() && !"import".equals(tokens.get(i).getText())) {
					name.append(tokens.get(i).getText());
					i++;
				}
				module = name.toString() + ".";
				start = i + 1;
			} else {
				start = 1;
			}
			StringBuilder current = new StringBuilder();
			for (int i = start; i < tokens.size(); i++) {
				IToken token = tokens.get(i);
				ETokenType type = token.getType();
				if (type == ETokenType.COMMA) {
					addImport(imports, module, current);
				} else if ("as".equals(token.getText())) {
					addImport(imports, module, current);
					i++;
				} else if (type != ETokenType.LPAREN && type != ETokenType.RPAREN) {
					current.append(token.getText());
				}
			}
			addImport(imports, module, current);
		}
		return imports;
	}

	/** Adds the import of the name in the builder (if any) and clears the builder. */
	private static void addImport(Set<String> imports, String module, StringBuilder name) {
		if (name.length() > 0) {
			imports.add(module + name);
			name.setLength(0);
		}
	}

	/** Returns the patterns of the findings. */
	protected abstract List<PythonImportAwareFindingsPattern> getFindingPatterns();
}
