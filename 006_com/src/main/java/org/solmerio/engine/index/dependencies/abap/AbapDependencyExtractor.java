package org.solmerio.engine.index.dependencies.abap;

import eu.galriro.check.abap.OpenSqlWriteStatement;
import eu.galriro.check.framework.preprocessor.abap.AbapPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ITypeResolution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.ITypeLookupEnvironment;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Dependency extractor for ABAP files.
 */
public class AbapDependencyExtractor extends DependencyExtractorBase {

	/**
	 * An identifier after INCLUDE, optionally followed by IF FOUND.
	 */
	private static final TokenTypePattern INCLUDE_PATTERN = new TokenTypePattern(
			"<INCLUDE><IDENTIFIER>(<IF><FOUND>)?<DOT>");

	/**
	 * Dependencies that can be identified merely by searching for a TYPE
	 * specification.
	 */
	private static final TokenTypePattern TYPE_PATTERN = new TokenTypePattern(
			"(<TYPE>|<CATCH>|<RAISING>)<IDENTIFIER>");

	/** Reference to TO type pattern */
	private static final TokenTypePattern REFERENCE_PATTERN = new TokenTypePattern(
			"<TYPE><REF><TO><IDENTIFIER>");

	/**
	 * Type casting of the form CAST&lt;type&gt;().
	 */
	private static final TokenTypePattern TYPE_CAST_PATTERN = new TokenTypePattern(
			"<CAST><IDENTIFIER><LPAREN>");

	/** Inheritance pattern for class definition */
	private static final TokenTypePattern INHERITANCE_PATTERN = new TokenTypePattern(
			"<INHERITING><FROM><IDENTIFIER>");

	/** Interfaces pattern for class definition */
	private static final TokenTypePattern INTERFACE_PATTERN = new TokenTypePattern(
			"<INTERFACES><IDENTIFIER>");

	/**
	 * Collects dependencies. Access to this instance is needed for helper
	 * classes to add further dependencies found.
	 */
	private AbapDependencyCollection dependencyCollection = null;

	/** {@inheritDoc} */
	@Override
	protected List<TypeDependencies> extractDependencies(
			TokenElementInfo resource, ISolmeRioLogger logger) throws StorageException {
		// The element name derived from the path is both the source of every dependency and the
		// prefix that local type lookups are keyed under.
		UniqueAbapElementName ownElementName = AbapUtils
				.createElementNameFromPath(uniformPath);
		// A new collection is created for each resource, so the result never carries dependencies
		// of an earlier resource. Helper extractors add to this same instance.
		dependencyCollection = new AbapDependencyCollection(uniformPath,
				ownElementName, settings, typeLookupEnvironment,
				abapThirdPartyPathsIndex);
		AbapCallDependencyExtractor callDependencyExtractor = new AbapCallDependencyExtractor(
				uniformPath, ownElementName, settings, dependencyCollection,
				typeLookupEnvironment);

		List<IToken> tokens = getTokens(resource);
		List<ShallowEntity> entities = null;
		// A parse failure is only logged. The entities stay null, so the entity-based steps below
		// are skipped, while the token-pattern steps still run on the raw token list.
		try {
			entities = ShallowParserFactory.createParser(ELanguage.ABAP).parseTopLevel(tokens);
		} catch (ShallowParserException e) {
			logger.warn(
					"Parsing Exception while extracting dependencies from "
							+ resource.getUniformPath(), e);
		}

		// Includes must be processed before the method calls, because the types resolved here are
		// passed to class and instance method call resolution.
		List<Type> includedTypes = processIncludes(tokens, typeLookupEnvironment);

		callDependencyExtractor.processFunctionCalls(tokens);
		if (entities != null) {
			// A single type resolution is built once from the entities and shared by instance
			// method calls and Open SQL write detection.
			ITypeResolution typeResolution = AbapGlobalTypeResolutionUtils
					.createGlobalTypeResolution(entities, typeLookupEnvironment);
			callDependencyExtractor.processClassMethodCalls(entities,
					typeLookupEnvironment, includedTypes);
			callDependencyExtractor.processInstanceMethodCall(entities,
					typeLookupEnvironment, typeResolution, includedTypes);
			processOpenSQLStatements(entities, typeResolution);
		}
		processTypeSpecifications(tokens);
		processRefToTypeSpecifications(tokens);
		processTypeCasts(tokens);
		processInheritance(tokens);
		processTypePoolReferences(tokens);
		processAuthorityCheckObjectReferences(tokens);
		processCallTransactionReferences(tokens);
		return Collections.singletonList(new TypeDependencies(ownElementName
				.getUniqueName(), dependencyCollection.getDependencies()));
	}


	/**
	 * Processes Open SQL read and write statements to extract dependencies to
	 * the involved tables and views.
	 * <p>
	 * For write access, the dependency is only added when it targets an actual
	 * table, not an internal table.
	 */
	private void processOpenSQLStatements(List<ShallowEntity> entities,
			ITypeResolution typeResolution) throws StorageException {
		for(ShallowEntity statement: ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.STATEMENT)) {
		    UnmodifiableList<IToken> tokens = statement.ownStartTokens();
			if (isQueryStatement(tokens)) {
				// The returned index points at FROM, and +1 moves it to the table name. For
				// "SELECT * FROM mara", FROM is at index 2 and "mara" at 3.
				List<Integer> nameIndices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
						new ETokenType[] { ETokenType.FROM, ETokenType.IDENTIFIER }).stream().map(index -> index + 1)
						.collect(Collectors.toList());

				dependencyCollection.addDependenciesForTokenTexts(nameIndices,
						tokens, EAbapObjectType.TABL, EAbapObjectType.VIEW);
			} else if(isPossibleDatabaseWriteAccessStatement(tokens)){
				// A keyword match only makes the statement a candidate. A null result or a write
				// to an internal table adds no dependency.
				OpenSqlWriteStatement openSqlWriteStatement = OpenSqlWriteStatement.create(statement, tokens,
						typeResolution);
				if(openSqlWriteStatement != null && !openSqlWriteStatement.targetsInternalTable()){
					dependencyCollection.addDependency(
							openSqlWriteStatement.getTableNameToken(),
							EAbapObjectType.TABL, EAbapObjectType.VIEW);
				}
			}
		}
	}

	/**
	 * Only the leading tokens are inspected, so these keywords appearing later in a statement do
	 * not make it a write candidate.
	 */
	private static boolean isPossibleDatabaseWriteAccessStatement(UnmodifiableList<IToken> tokens) {
		return TokenStreamUtils.containsAny(tokens, 0, 1,
				ETokenType.INSERT, ETokenType.MODIFY, ETokenType.UPDATE, ETokenType.DELETE);
	}

	private static boolean isQueryStatement(List<IToken> tokens) {
		// WITH covers statements that start with a common table expression, and OPEN CURSOR covers
		// cursor queries. Both contain FROM clauses like SELECT.
		return TokenStreamUtils.startsWith(tokens, ETokenType.SELECT) ||
				TokenStreamUtils.startsWith(tokens, ETokenType.WITH) ||
				TokenStreamUtils.startsWith(tokens, ETokenType.OPEN, ETokenType.CURSOR);
	}

	/**
	 * Processes references due to CALL TRANSACTION statements
	 */
	private void processCallTransactionReferences(List<IToken> tokens)
			throws StorageException {
		// The index points at CALL, and +2 moves it to the transaction-name literal, e.g. CALL
		// TRANSACTION 'SU01' gives the literal at offset 2.
		List<Integer> nameIndices = TokenStreamUtils.firstTokenOfTypeSequences(
				tokens, 0, ETokenType.CALL, ETokenType.TRANSACTION,
				ETokenType.CHARACTER_LITERAL).stream().map(index -> index + 2).collect(Collectors.toList());

		dependencyCollection.addDependenciesForTokenTexts(nameIndices, tokens,
				EAbapObjectType.TRAN);
	}

	/**
	 * Processes references due to AUTHORITY-CHECK statements.
	 */
	private void processAuthorityCheckObjectReferences(List<IToken> tokens)
			throws StorageException {
		// The index points at AUTHORITY-CHECK, and +2 moves it to the literal naming the
		// authorization object.
		List<Integer> nameIndices = TokenStreamUtils.firstTokenOfTypeSequences(
				tokens, 0, ETokenType.AUTHORITY_CHECK, ETokenType.OBJECT,
				ETokenType.CHARACTER_LITERAL).stream().map(index -> index + 2).collect(Collectors.toList());

		dependencyCollection.addDependenciesForTokenTexts(nameIndices, tokens,
				EAbapObjectType.SUSO);
	}

	/**
	 * Processes type pool references.
	 */
	private void processTypePoolReferences(List<IToken> tokens)
			throws StorageException {
		// The trailing DOT restricts matches to a single pool per statement. +1 moves from
		// TYPE-POOLS to the pool name.
		List<Integer> nameIndices = TokenStreamUtils.firstTokenOfTypeSequences(
				tokens, 0, ETokenType.TYPE_POOLS,
				ETokenType.IDENTIFIER, ETokenType.DOT).stream().map(index -> index + 1).collect(Collectors.toList());

		dependencyCollection.addDependenciesForTokenTexts(nameIndices, tokens,
				EAbapObjectType.TYPE);
	}

	/**
	 * Processes include dependencies.
	 *
	 * @return The list of known included types found.
	 */
	private List<Type> processIncludes(List<IToken> tokens,
			ITypeLookupEnvironment typeLookupEnvironment) throws StorageException {
		List<Type> includedTypes = new ArrayList<>();
		// Element 1 is always the program name. The optional IF FOUND does not shift it.
		for (List<IToken> match : INCLUDE_PATTERN.matchAll(tokens)) {
			String includedProgram = match.get(1).getText();
			TextRegionLocation location = createLocation(uniformPath, match.get(1));

			// Only a name that resolves as a program or function group yields a known type.
			// Unresolved includes still get a dependency but add nothing to the returned list.
			Optional<UniqueAbapElementName> knownType = dependencyCollection.addDependency(includedProgram,
					location, EAbapObjectType.PROG, EAbapObjectType.FUGR);
			if (knownType.isPresent()) {
				includedTypes.add(typeLookupEnvironment.lookupType(knownType.get().getUniqueName()));
			}
		}
		return includedTypes;
	}

	/**
	 * Process REF TO type specifications.
	 */
	private void processRefToTypeSpecifications(List<IToken> tokens) throws StorageException {
		// This needs its own pattern because in TYPE REF TO x the token after TYPE is REF, not an
		// identifier, so TYPE_PATTERN never matches it.
		for (List<IToken> match : REFERENCE_PATTERN.matchAll(tokens)) {
			IToken token = CollectionUtils.getLast(match);
			String targetName = token.getText();
			dependencyCollection.processTypeReference(targetName, token);
		}
	}

	/**
	 * Processes type specifications.
	 */
	private void processTypeSpecifications(List<IToken> tokens) throws StorageException {
		// The same rule covers TYPE, CATCH and RAISING, and the identifier is always the last
		// token of the match.
		for (List<IToken> match : TYPE_PATTERN.matchAll(tokens)) {
			IToken token = CollectionUtils.getLast(match);
			String targetName = token.getText();
			dependencyCollection.processTypeReference(targetName, token);
		}
	}

	/**
	 * Processes type casts.
	 */
	private void processTypeCasts(List<IToken> tokens) throws StorageException {
		for (List<IToken> match : TYPE_CAST_PATTERN.matchAll(tokens)) {
			IToken token = match.get(1);
			String targetName = token.getText();
			// CAST #( ) infers the type from the context, so "#" names no type to depend on.
			if (!targetName.equals("#")) {
				dependencyCollection.processTypeReference(targetName, token);
			}
		}
	}

	/**
	 * Processes inheritance dependencies.
	 */
	private void processInheritance(List<IToken> tokens) throws StorageException {
		for (List<IToken> match : INHERITANCE_PATTERN.matchAll(tokens)) {
			IToken token = CollectionUtils.getLast(match);
			String targetName = token.getText();
			dependencyCollection.processTypeReference(targetName, token);
		}
		// Implemented interfaces are handled like superclasses: each INTERFACES name is a type
		// reference.
		for (List<IToken> match : INTERFACE_PATTERN.matchAll(tokens)) {
			IToken token = CollectionUtils.getLast(match);
			String targetName = token.getText();
			dependencyCollection.processTypeReference(targetName, token);
		}
	}

	/**
	 * Tries to find a type of the given name, first in local classes, then in
	 * global types. If no type could be found, this method returns
	 * {@link Optional#empty()}
	 */
	public static Optional<Type> findType(ITypeLookupEnvironment typeLookupEnvironment,
			String typeName, UniqueAbapElementName ownElementName) {
		// The same name is tried both as a class and as an interface, since the caller does not
		// know which one it is.
		UniqueAbapElementName className = new UniqueAbapElementName(typeName,
				EAbapObjectType.CLAS);
		UniqueAbapElementName interfaceName = new UniqueAbapElementName(
				typeName, EAbapObjectType.INTF);

		// lookup(as Class or Interface) in local types
		String localTypesPrefix = ownElementName.getUniqueName() + ".";
		if (typeLookupEnvironment.isKnownType(localTypesPrefix
				+ className.getUniqueName())) {
            return Optional
                    .of(typeLookupEnvironment
                            .lookupType(localTypesPrefix + className.getUniqueName()));
		}
		if (typeLookupEnvironment.isKnownType(localTypesPrefix
				+ interfaceName.getUniqueName())) {
            return Optional
                    .of(typeLookupEnvironment
                            .lookupType(localTypesPrefix + interfaceName.getUniqueName()));
		}

		// looking up remote typedefs, structures and tables
        Optional<Type> type = AbapGlobalTypeResolutionUtils.lookupType(typeName,
				typeLookupEnvironment, AbapGlobalTypeResolutionUtils.ALL_DATATYPE_OBJECT_TYPES);
		if (type.isPresent()) {
			return type;
		}

		return Optional.empty();
	}

	/**
	 * Gets the resource name for an ABAP reference, based on the given name
	 * token.
	 * <ul>
	 * <li>For identifiers, it's the referenced resource name for system
	 * constants: &#64;END_OF_SELECTION -&gt; END_OF_SELECTION</li>
	 * <li>For literals, it's the content except from the quotes and whitespace:
	 * 'ACTION1' -&gt; ACTION1</li>
	 * <li>For others, it's just the identifier.</li>
	 * </ul>
	 *
	 * @param token
	 *            The naming token.
	 * @return The absolute reference name.
	 */
	public static String getReferencedAbapName(IToken token) {
		String tokenText = token.getText();
		// The length check keeps substring(1, length - 1) valid. A one-character literal falls
		// through and is returned unchanged.
		if (token.getType().getTokenClass() == ETokenClass.LITERAL
				&& tokenText.length() >= 2) {
			return tokenText.substring(1, tokenText.length() - 1).trim();
		}

		// Only identifiers are stripped of "@". A literal starting with "@" is handled by the
		// quote branch above.
		if (token.getType().getTokenClass() == ETokenClass.IDENTIFIER
				&& tokenText.startsWith("@")) {
			return StringUtils.stripPrefix(tokenText, "@").trim();
		}

		return tokenText;
	}


	/** Returns the token list for the given resource. */
	private static List<IToken> getTokens(TokenElementInfo resource) {
		return new AbapPreprocessor().preprocess(
				resource.getUniformPath(), getRawTokensWithoutComments(resource));
	}

}
