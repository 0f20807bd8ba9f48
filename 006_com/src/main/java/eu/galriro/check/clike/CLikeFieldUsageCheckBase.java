package eu.galriro.check.clike;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Base for checks that search a type for uses of its own fields. Subclasses decide what counts as
 * a use in analyzeTokens, and createFindingOnFound decides whether the used or the unused fields
 * are reported.
 */
public abstract class CLikeFieldUsageCheckBase extends CheckImplementationBase {

	protected CLikeLanguageFeatureParserBase languageFeatureParser;

	/** Constructor */
	public CLikeFieldUsageCheckBase(CLikeLanguageFeatureParserBase utils) {
		// The parser is what pulls field name tokens out of declaration start tokens, so a null
		// here would only surface later, inside execute.
		CCSMAssert.isNotNull(utils);
		languageFeatureParser = utils;
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		ListMap<ShallowEntity, ShallowEntity> declarationsByTypes = getDeclarationsByTypes();

		for (ShallowEntity type : declarationsByTypes.getKeys()) {
			if (isParentTypeFiltered(type)) {
				continue;
			}

			String xPath = getProcessedEntitiesXPath();

			List<ShallowEntity> entitesToAnalyze = select(type, xPath);

			// For a nested type, the entities of the directly enclosing type are searched as well.
			// A field used only from the outer type therefore counts as used. Only one level up is
			// searched.
			ShallowEntity parent = type.getParent();
			if ((parent != null) && (parent.getType() == EShallowEntityType.TYPE)) {
				entitesToAnalyze.addAll(select(parent, xPath));
			}

			// Each pair is a field name token plus its declaring entity. A declaration with
			// several names yields several pairs, and each is reported at its own name token.
			for (Pair<IToken, ShallowEntity> unusedVariableToken : determineFieldsWithFinding(entitesToAnalyze,
					getFieldTokensWithDeclaringEntities(declarationsByTypes, type))) {

				IToken token = unusedVariableToken.getFirst();
				context.createFindingForOffsets(getFindingMessage(token.getText()), token.getOffset(),
						token.getEndOffset(), ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT);
			}
		}

	}

	/** Define here to filter out some of the parent types completely */
	protected boolean isParentTypeFiltered(ShallowEntity type) {
		return false;
	}

	/** Create mapping from fields to its parent type */
	private ListMap<ShallowEntity, ShallowEntity> getDeclarationsByTypes() throws CheckException {
		ListMap<ShallowEntity, ShallowEntity> declarationsByType = new ListMap<>();

		List<ShallowEntity> fieldDeclarations = select(
				context.getRootEntity(ECodeViewOption.UNFILTERED_PREPROCESSED),
				getFieldSelectionXPath());

		fieldDeclarations.forEach(declaration -> {
			if (isFiltered(declaration)) {
				return;
			}

			// Fields are grouped under their direct parent, which execute treats as the type.
			// Filtered declarations never enter the map, so they are neither searched for nor
			// reported.
			declarationsByType.add(declaration.getParent(), declaration);
		});

		return declarationsByType;
	}

	/**
	 * Returns the field tokens of the declarations within the given type, each
	 * paired with its declaring entity.
	 */
	private Set<Pair<IToken, ShallowEntity>> getFieldTokensWithDeclaringEntities(
			ListMap<ShallowEntity, ShallowEntity> declarationsByTypes, ShallowEntity type) {

		// Collecting into a set means a name token that appears twice for the same declaration
		// gives only one pair.
		return declarationsByTypes.getCollection(type).stream()
				.flatMap(declaration -> languageFeatureParser.getVariableNamesFromTokens(declaration.ownStartTokens())
						.stream()
						.map(fieldToken -> new Pair<>(fieldToken, declaration)))
				.collect(Collectors.toSet());
	}

	/**
	 * This method analyzes entities to find usages of fields.
	 * Hereby, the method analyzes entity by entity. The tokens of such an entity
	 * are analyzed based on the semantics of {@link #analyzeTokens(List, String, boolean)}.
	 * The analysis stops as soon as usages were found for all fields.
	 *
	 * @param entitesToAnalyze
	 *            The entities which shall get analyzed for field usages.
	 * @param unanalyzedFieldTokenToParentEntity
	 *            The complete set of fields found in normal declarations within
	 *            the type.
	 *
	 * @return The fields for which findings shall be created.
	 * @throws CheckException
	 *             is thrown if there was an exception during the type resolution
	 */
	private Set<Pair<IToken, ShallowEntity>> determineFieldsWithFinding(List<ShallowEntity> entitesToAnalyze,
			Set<Pair<IToken, ShallowEntity>> unanalyzedFieldTokenToParentEntity) throws CheckException {
		// identifiers which were not found in the analyzed tokens
		Set<Pair<IToken, ShallowEntity>> failedAnalyzedFieldTokenToParentEntity = new HashSet<>(
				unanalyzedFieldTokenToParentEntity);

		ITypeResolution typeResolution = context.getTypeResolution(ECodeViewOption.UNFILTERED_PREPROCESSED);

		// Entities are scanned in the order select returns them, and the loop ends early once
		// every field has been found.
		for (ShallowEntity entityToAnalyze : entitesToAnalyze) {
			ScopedTypeLookup typeLookup = typeResolution.getTypeLookup(entityToAnalyze);

			Set<Pair<IToken, ShallowEntity>> fieldsWithAnalyzeSuccess = determineFieldsWithAnalyzeSuccess(
					failedAnalyzedFieldTokenToParentEntity,
					entityToAnalyze, typeLookup);

			// Only fields still unmatched are handed to the next entity, so each field is searched
			// for until its first match and no longer.
			if (!fieldsWithAnalyzeSuccess.isEmpty()) {
				// remove found identifiers from the failed list
				failedAnalyzedFieldTokenToParentEntity = CollectionUtils.subtract(
						failedAnalyzedFieldTokenToParentEntity,
						fieldsWithAnalyzeSuccess);
			}

			if (failedAnalyzedFieldTokenToParentEntity.isEmpty()) {
				// Stop searching further if all fields were found
				break;
			}
		}

		// The early break does not change this result, because it depends only on which fields
		// stayed unmatched.
		return filterFieldsWithFinding(unanalyzedFieldTokenToParentEntity, failedAnalyzedFieldTokenToParentEntity);
	}

	/**
	 * Filters the fields for which a finding should be created.
	 * Default usage checks for fields with unused value. Overwrite this method
	 * to change the condition for which a finding is created.
	 */
	protected Set<Pair<IToken, ShallowEntity>> filterFieldsWithFinding(
			Set<Pair<IToken, ShallowEntity>> unanalyzedFieldTokenToParentEntity,
			Set<Pair<IToken, ShallowEntity>> failedAnalyzedFieldTokenToParentEntity) {
		// Here the result is the complement: fields matched in at least one entity. If no field
		// was matched, it is empty.
		if (createFindingOnFound()) {
			return CollectionUtils.subtract(unanalyzedFieldTokenToParentEntity,
					failedAnalyzedFieldTokenToParentEntity);
		}

		// set is completely empty if all fields got a usage
		return failedAnalyzedFieldTokenToParentEntity;
	}

	/**
	 * Analyzes the tokens for field usages and returns the fields for which
	 * usages were found.
	 */
	private Set<Pair<IToken, ShallowEntity>> determineFieldsWithAnalyzeSuccess(
			Set<Pair<IToken, ShallowEntity>> fieldsToCheck, ShallowEntity currentEntity,
			ScopedTypeLookup typeLookup) {

		Set<Pair<IToken, ShallowEntity>> fieldsWithAnalyzeSuccess = new HashSet<>();
		List<UnmodifiableList<IToken>> ownTokens = currentEntity.ownTokens();

		for (Pair<IToken, ShallowEntity> fieldWithNameToken : fieldsToCheck) {
			IToken fieldToken = fieldWithNameToken.getFirst();
			ShallowEntity field = fieldWithNameToken.getSecond();

			// Skipping the declaring entity keeps a declaration such as "int a = 1;" from counting
			// as a use of a.
			if (field == currentEntity) {
				// declaration is processed and thus does not need further analysis
				continue;
			}

			String fieldName = fieldToken.getText();
			// Shadowing is decided per analyzed entity's scope and passed through, so a subclass
			// can treat an unqualified name differently when a local hides the field.
			boolean isShadowed = typeLookup.isShadowingVariable(fieldName, field);

			// The field counts as found if any one token list of the entity matches. Further
			// matches add nothing, since the result is a set.
			for (List<IToken> ownToken : ownTokens) {
				boolean foundInTokens = analyzeTokens(ownToken, fieldName, isShadowed);
				if (foundInTokens) {
					fieldsWithAnalyzeSuccess.add(fieldWithNameToken);
				}
			}
		}

		return fieldsWithAnalyzeSuccess;
	}

	/** Determines whether the field shall not be reported */
	protected boolean isFiltered(ShallowEntity field) {
		return false;
	}

	/**
	 * Analysis-specific definition of when it is possible to detect a field
	 * usage. Such usages should also include the non-usages, in which the whole
	 * analysis is terminated through other means.
	 *
	 * @param tokens
	 *            The tokens in which the field usage is searched.
	 * @param fieldName
	 *            The field name (identifier text) that is searched for in
	 *            tokens.
	 * @param isShadowed
	 *            Indicates whether the name is shadowed
	 * @return whether the field usage was found.
	 */
	protected abstract boolean analyzeTokens(List<IToken> tokens, String fieldName, boolean isShadowed);

	/** The XPath for all entities which contain the field declarations which shall get analyzed */
	protected abstract String getFieldSelectionXPath();

	/** The XPath for all entities (within a type) which shall be processed for field usages */
	protected abstract String getProcessedEntitiesXPath();

	/** The message for a finding based on the field name */
	protected abstract String getFindingMessage(String tokenText);

	/** Whether findings should be created when a field usage is found */
	protected boolean createFindingOnFound() {
		return false;
	}
}
