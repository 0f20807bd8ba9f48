package org.solmerio.engine.service.resource.code_links;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeInfoExtractor;
import eu.galriro.check.framework.typetracker.TypeInfoExtractorFactory;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.TokenElementService;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Provides links for variable definitions by employing the {@link ITypeInfoExtractor}. Identifier end tokens are linked to
 * the start line of the entity that declares the variable of the same name.
 * 
 * Declarations in nested blocks shadow declarations of the same name in enclosing scopes.
 */
public class VariableDefinitionLinkProvider implements TokenElementService.ICodeLinkProvider {

	/** {@inheritDoc} */
	@Override
	public void registerLinks(FormattedTokenElementInfo targetInfo, ILogger logger,
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption) {
		// Languages without a type info extractor get no variable links and no log output.
		if (!TypeInfoExtractorFactory.supportsLanguage(targetInfo.getLanguage())) {
			return;
		}

		List<ShallowEntity> entities = targetInfo.getShallowEntitiesWithoutPreprocessorTokens();
		ITypeInfoExtractor typeInfoExtractor = TypeInfoExtractorFactory.getTypeInfoExtractor(targetInfo.getLanguage(),
				entities);

		// The top level starts with an empty scope.
		addVariableDefinitionInfo(entities, typeInfoExtractor, targetInfo, new HashMap<>());
	}

	/**
	 * Finds variable definitions occurrences in endTokens while restricting them to the current scope. If a nested block also
	 * has a declaration, the declaration is shadowed.
	 */
	private static void addVariableDefinitionInfo(List<ShallowEntity> entities, ITypeInfoExtractor typeInfoExtractor,
			FormattedTokenElementInfo targetInfo, Map<String, ShallowEntity> statementListScope) {
		for (ShallowEntity entity : entities) {
			// By default an entity shares its parent's scope map, so a variable declared by a
			// plain statement stays visible to the siblings that follow it.
			Map<String, ShallowEntity> innerStatementListScope = statementListScope;

			// add a new block to the scope
			if (entity.hasChildren() || entity.getType() == EShallowEntityType.METHOD) {
				// Methods and entities with children get a copy, so their declarations, such as
				// parameters, do not leak to later siblings.
				innerStatementListScope = new HashMap<>(statementListScope);
			}

			// extract local variables declared in the current entity
			List<TypedVariable> variables = typeInfoExtractor.extract(entity);
			for (TypedVariable variable : variables) {
				// A later declaration of the same name in the same scope replaces the earlier one,
				// so links point to the most recent declaring entity.
				innerStatementListScope.put(variable.getVariableName(), entity);
			}

			// End tokens are resolved before the children are visited. They see only this entity's
			// declarations and those of enclosing scopes.
			for (IToken endToken : entity.ownEndTokens()) {
				if (endToken.getType() != ETokenType.IDENTIFIER) {
					continue;
				}

				ShallowEntity variableDefinitionEntity = innerStatementListScope.get(endToken.getText());
				if (variableDefinitionEntity != null) {
					// The link target is the start line of the declaring entity in the same file.
					targetInfo.mapTokenToFile(endToken, targetInfo.getUniformPath(), variableDefinitionEntity.getStartLine());
				}
			}
			// Children receive a copy, so declarations inside them never reach this entity's
			// siblings.
			addVariableDefinitionInfo(entity.getChildren(), typeInfoExtractor, targetInfo,
					new HashMap<>(innerStatementListScope));
		}
	}
}
