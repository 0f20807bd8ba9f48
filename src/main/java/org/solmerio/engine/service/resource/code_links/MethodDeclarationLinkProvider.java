package org.solmerio.engine.service.resource.code_links;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.TokenElementService;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Provides links from method calls to the declarations of the called methods
 * in the same file: an identifier followed by an opening parenthesis is linked
 * to the start line of the first method of that name declared in the file.
 */
public class MethodDeclarationLinkProvider implements TokenElementService.ICodeLinkProvider {

	/** {@inheritDoc} */
	@Override
	public void registerLinks(FormattedTokenElementInfo targetInfo, ILogger logger,
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption) {
		Map<String, Integer> startLinesByMethodName = new HashMap<>();
		collectMethods(targetInfo.getShallowEntitiesWithoutPreprocessorTokens(), startLinesByMethodName);
		if (startLinesByMethodName.isEmpty()) {
			return;
		}

		List<IToken> tokens = targetInfo.getTokens();
		for (int i = 0; i + 1 < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getType() != ETokenType.IDENTIFIER || tokens.get(i + 1).getType() != ETokenType.LPAREN) {
				continue;
			}
			Integer startLine = startLinesByMethodName.get(token.getText());
			if (startLine != null) {
				targetInfo.mapTokenToFile(token, targetInfo.getUniformPath(), startLine);
			}
		}
	}

	/** Collects the start lines of the methods (first declaration of each name wins). */
	private static void collectMethods(List<ShallowEntity> entities, Map<String, Integer> startLinesByMethodName) {
		for (ShallowEntity entity : entities) {
			if (entity.getType() == EShallowEntityType.METHOD && entity.getName() != null) {
				startLinesByMethodName.putIfAbsent(entity.getName(), entity.getStartLine());
			}
			collectMethods(entity.getChildren(), startLinesByMethodName);
		}
	}
}
