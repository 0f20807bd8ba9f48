package org.solmerio.engine.index.dependencies.abap;

import eu.galriro.check.framework.preprocessor.abap.AbapPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.abap.AbapMethodCallRecognizer;
import eu.galriro.check.framework.util.tokens.TokenStreamParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.ITypeLookupEnvironment;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.type.AttributeDefinition;
import org.solmerio.engine.index.dependencies.type.DetailedMethodSignature;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.pattern.EnumPatternMatcher;
import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class extracts dependencies from the tokens and shallow entities of an
 * ABAP element.
 *
 * The general idea is to extract a dependency for every type that is mentioned.
 * This means a dependency is added
 *
 * - for include statements like <br/>
 *   {@code INCLUDE xyz.}
 * - for the usage of global functions
 * - for static method calls and references to class objects
 * - for type casts
 * - for instantiated classes or used interfaces
 * - for attribute, method, and constant usage
 * - for authority check object references
 * - for references to type pools
 * - for references to transactions
 *
 */
public class AbapDependencyExtractor
		extends DependencyExtractorBase {

	/** The token types in ABAP that can be chained after a method call. */
	private static final EnumSet<ETokenType> CHAINED_METHOD_CALL_TOKEN_TYPES = EnumSet
			.of(ETokenType.ARROW, ETokenType.EQGT);

	/** Common identifier token types in ABAP parsing */
	private static final EnumSet<ETokenType> ABAP_IDENTIFIER_TOKEN_TYPES = EnumSet
			.of(ETokenType.IDENTIFIER,
					ETokenType.CHARACTER_LITERAL, ETokenType.STRING_LITERAL);

	/** Token pattern for includes. */
	private static final TokenTypePattern INCLUDE_PATTERN = new TokenTypePattern(
			"<INCLUDE><IDENTIFIER>(<IF><FOUND>)?<DOT>");

	/** Token pattern for global function calls. */
	private static final TokenTypePattern FUNCTION_CALL_PATTERN = new TokenTypePattern(
			"<CALL><FUNCTION>(<IDENTIFIER>|<CHARACTER_LITERAL>|<STRING_LITERAL>)");

	/** Token pattern for a static method call. */
	private static final TokenTypePattern STATIC_METHOD_CALL_PATTERN = new TokenTypePattern(
			"(<CALL><METHOD>)?<LPAREN>?(<IDENTIFIER>|<CHARACTER_LITERAL>|<STRING_LITERAL>)<RPAREN>?<EQGT><LPAREN>?(<IDENTIFIER>|<CHARACTER_LITERAL>|<STRING_LITERAL>)<RPAREN>?");

	/** Token pattern that matches references to class objects. */
	private static final TokenTypePattern REFERENCE_PATTERN = new TokenTypePattern(
			"<TYPE><REF><TO><IDENTIFIER>");

	/** Token pattern for type casts. */
	private static final TokenTypePattern TYPE_CAST_PATTERN = new TokenTypePattern(
			"<CAST><IDENTIFIER><LPAREN>");

	/** Pattern that matches inheritance from a superclass. */
	private static final TokenTypePattern INHERITANCE_PATTERN = new TokenTypePattern(
			"<INHERITING><FROM><IDENTIFIER>");

	/** Matches the usage of interfaces. */
	private static final TokenTypePattern INTERFACE_PATTERN = new TokenTypePattern(
			"<INTERFACES><IDENTIFIER>");

	/** Matches token in ABAP that represent a reference to a type. */
	private static final Predicate<IToken> TOKEN_IS_LITERAL_OR_IDENTIFIER = token -> (token
			.getType().getTokenClass() == ETokenType.ETokenClass.LITERAL)
					|| (token.getType() == ETokenType.IDENTIFIER);

	/**
	 * Name of the element that is analyzed in the current extract call.
	 */
	private UniqueAbapElementName ownElementName;

	/**
	 * List of dependencies for the current analyze call. This field is part of
	 * the class to avoid recreating the object.
	 */
	private final ListMap<String, ElementLocation> dependencies = new ListMap<>();

	@Override
	protected List<TypeDependencies> extractDependencies(
			TokenElementInfo tokenElementInfo, ISolmeRioLogger logger) {
		// The map is reused across calls, so it must be emptied first. ownElementName must be set
		// before any step, because local type lookups prefix it.
		dependencies.clear();
		ownElementName = AbapUtils.createElementNameFromPath(uniformPath);

		List<IToken> tokens = getTokens(tokenElementInfo);

		// A parse failure is only logged. entities stays null, so the steps needing it are skipped
		// below while the token-based steps still run.
		List<ShallowEntity> entities = null;
		try {
			entities = ShallowParserFactory.createParser(ELanguage.ABAP)
					.parseTopLevel(tokens);
		} catch (ShallowParserException e) {
			logger.warn("Parsing Exception while extracting dependencies from "
					+ tokenElementInfo.getUniformPath(), e);
		}

		// Includes are processed before method calls because their resolved types are needed to
		// resolve call targets.
		List<Type> includedTypes = processIncludes(tokens,
				typeLookupEnvironment);
		processFunctionCalls(tokens, typeLookupEnvironment);
		if (entities != null) {
			processClassMethodCalls(entities, typeLookupEnvironment,
					includedTypes);
			processInstanceMethodCall(entities, typeLookupEnvironment,
					includedTypes);
		}
		processClassReferences(tokens, typeLookupEnvironment);
		processTypeCasts(tokens, typeLookupEnvironment);
		processInheritance(tokens, typeLookupEnvironment);
		processTypePoolReferences(tokens, typeLookupEnvironment);
		processAuthorityCheckObjectReferences(tokens, typeLookupEnvironment);
		processCallTransactionReferences(tokens, typeLookupEnvironment);

		// All dependencies found are attributed to the single analyzed element.
		return Collections.singletonList(new TypeDependencies(
				ownElementName.getUniqueName(), dependencies));
	}

	/** Analyzes references of the type {@code CALL TRANSACTION 'ME10A'.} */
	private void processCallTransactionReferences(List<IToken> tokens,
			ITypeLookupEnvironment typeLookupEnvironment) {
		// The returned index points at CALL, and the transaction literal is two tokens later. For
		// example, CALL at index 10 gives the name at index 12.
		List<Integer> nameIndices = TokenStreamUtils
				.firstTokenOfTypeSequences(tokens, 0, new ETokenType[] {
						ETokenType.CALL, ETokenType.TRANSACTION,
						ETokenType.CHARACTER_LITERAL })
				.stream().map(index -> index + 2).collect(Collectors.toList());
		addDependenciesForNames(nameIndices, EAbapObjectType.TRAN, tokens,
				typeLookupEnvironment);
	}

	/**
	 * Analyzes object references of the type
	 * {@code AUTHORITY-CHECK OBJECT 'S_FBWF_WL'.}
	 */
	private void processAuthorityCheckObjectReferences(List<IToken> tokens,
			ITypeLookupEnvironment typeLookupEnvironment) {
		// This has the same shape as CALL TRANSACTION: the object literal sits two tokens after
		// the match start.
		List<Integer> nameIndices = TokenStreamUtils
				.firstTokenOfTypeSequences(tokens, 0, new ETokenType[] {
						ETokenType.AUTHORITY_CHECK, ETokenType.OBJECT,
						ETokenType.CHARACTER_LITERAL })
				.stream().map(index -> index + 2).collect(Collectors.toList());
		addDependenciesForNames(nameIndices, EAbapObjectType.SUSO, tokens,
				typeLookupEnvironment);
	}

	/**
	 * Analyzes references of the type {@code TYPE-POOLS FELD.}
	 */
	private void processTypePoolReferences(List<IToken> tokens,
			ITypeLookupEnvironment typeLookupEnvironment) {
		// The name directly follows TYPE-POOLS. Because the dot is required, only statements
		// naming a single pool match.
		List<Integer> nameIndices = TokenStreamUtils
				.firstTokenOfTypeSequences(tokens, 0, new ETokenType[] {
						ETokenType.TYPE_POOLS, ETokenType.IDENTIFIER,
						ETokenType.DOT })
				.stream().map(index -> index + 1).collect(Collectors.toList());
		addDependenciesForNames(nameIndices, EAbapObjectType.TYPE, tokens,
				typeLookupEnvironment);
	}

	private void addDependenciesForNames(List<Integer> nameIndices,
			EAbapObjectType typeOfReference, List<IToken> tokens,
			ITypeLookupEnvironment typeLookupEnvironment) {
		for (int nameIndex : nameIndices) {
			TextRegionLocation location = createLocation(uniformPath,
					tokens.get(nameIndex));
			// Quotes or a leading @ are removed, and the name is upper-cased before the unique
			// name is built.
			String abapName = getReferencedAbapName(tokens.get(nameIndex))
					.toUpperCase();
			String uniqueObjectName = new UniqueAbapElementName(abapName,
					typeOfReference).getUniqueName();
			// Names unknown to the environment are dropped unless third-party dependencies are
			// enabled.
			if (!settings.includeThirdPartyDependencies
					&& !typeLookupEnvironment.isKnownType(uniqueObjectName)) {
				continue;
			}
			dependencies.add(uniqueObjectName, location);
		}
	}

	/**
	 * Analyzes include statements in context of an ABAP element.
	 */
	private List<Type> processIncludes(List<IToken> tokens,
			ITypeLookupEnvironment typeLookupEnvironment) {
		List<Type> includedTypes = new ArrayList<Type>();
		for (List<IToken> match : INCLUDE_PATTERN.matchAll(tokens)) {
			// index 1 is where the included file is identified in the pattern
			String includedProgram = match.get(1).getText();

			UniqueAbapElementName programName = new UniqueAbapElementName(
					includedProgram, EAbapObjectType.PROG);
			UniqueAbapElementName functionGroupName = new UniqueAbapElementName(
					includedProgram, EAbapObjectType.FUGR);
			TextRegionLocation location = createLocation(uniformPath,
					match.get(1));

			// A program of that name takes precedence over a function group. Only resolved
			// includes are added to includedTypes.
			if (typeLookupEnvironment.isKnownType(programName.getUniqueName())) {
				addDependencyAndInclude(typeLookupEnvironment, includedTypes,
						programName, location);
			} else if (typeLookupEnvironment
					.isKnownType(functionGroupName.getUniqueName())) {
				addDependencyAndInclude(typeLookupEnvironment, includedTypes,
						functionGroupName, location);
			} else {
				// Unresolved includes are recorded by their upper-case raw name, whatever the
				// third-party setting.
				dependencies.add(includedProgram.toUpperCase(), location);
			}
		}
		return includedTypes;
	}

	/**
	 * Add a dependency to a program that is included in the current AST.
	 */
	private void addDependencyAndInclude(
			ITypeLookupEnvironment typeLookupEnvironment,
			List<Type> includedTypes,
			UniqueAbapElementName abapElementName, TextRegionLocation location) {
		dependencies.add(abapElementName.getUniqueName(), location);
		// These types later serve as name prefixes for resolving types defined in the included
		// code.
		includedTypes.add(typeLookupEnvironment
				.lookupType(abapElementName.getUniqueName()));
	}

	/**
	 * Analyzes the function calls (calls of global functions, not class
	 * methods).
	 */
	private void processFunctionCalls(List<IToken> tokens,
			ITypeLookupEnvironment typeLookupEnvironment) {
		for (List<IToken> match : FUNCTION_CALL_PATTERN.matchAll(tokens)) {
			// index 2 is where the function is identified in the pattern
			IToken token = match.get(2);
			TextRegionLocation location = createLocation(uniformPath, token);
			String referencedFunctionName = getReferencedAbapName(token);

			String uniqueFunctionName = AbapTypeExtractor
					.createUniqueFunctionIdentifier(referencedFunctionName);
			// Known functions are recorded by their unique identifier. Unknown ones are recorded
			// by their upper-case name, and only when third-party dependencies are enabled.
			if (typeLookupEnvironment.isKnownType(uniqueFunctionName)) {
				dependencies.add(uniqueFunctionName, location);
			} else if (settings.includeThirdPartyDependencies) {
				dependencies.add(referencedFunctionName.toUpperCase(),
						location);
			}
		}
	}

	/**
	 * Analyzes the static class calls (class-name=>method-name).
	 */
	private void processClassMethodCalls(List<ShallowEntity> entities,
			ITypeLookupEnvironment typeLookupEnvironment,
			List<Type> includedTypes) {

		for (ShallowEntity statement : ShallowEntityTraversalUtils
				.listEntitiesOfType(entities, EShallowEntityType.STATEMENT)) {

			UnmodifiableList<IToken> tokens = statement.ownStartTokens();

			EnumPatternMatcher matcher = STATIC_METHOD_CALL_PATTERN
					.matcher(tokens);
			if (!matcher.find()) {
				continue;
			}
			List<IToken> matchingTokens = tokens.subList(matcher.start(),
					matcher.end());

			// The first literal or identifier in the match is the class name, because the optional
			// CALL, METHOD and parenthesis tokens are neither.
			int indexOfClassNameTokenInMatch = CollectionUtils
					.indexOfFirstMatch(matchingTokens,
							TOKEN_IS_LITERAL_OR_IDENTIFIER);
			CCSMAssert.isTrue(indexOfClassNameTokenInMatch != -1,
					() -> "Could not find classname in static call: "
							+ tokens.get(0).getOriginId() + ":"
							+ tokens.get(0).getLineNumber());

			IToken classNameToken = matchingTokens
					.get(indexOfClassNameTokenInMatch);
			// The class is recorded even if the lookup below fails and the rest of the chain is
			// skipped.
			processTypeReference(typeLookupEnvironment,
					getReferencedAbapName(classNameToken), classNameToken);

			Optional<Type> referencedType = AbapGlobalTypeResolutionUtils
					.lookupType(classNameToken.getText(),
							typeLookupEnvironment);
			if (!referencedType.isPresent()) {
				continue;
			}

			// The class name's position in the full statement is needed, not its position within
			// the match, so it is found again by offset.
			int indexOfClassNameToken = TokenStreamUtils.indexOfByOffset(tokens,
					classNameToken.getOffset());

			// Chain parsing starts at the first => after the class name, which the static call
			// pattern requires.
			int indexOfArrowToken = TokenStreamUtils.firstTokenOfType(tokens,
					indexOfClassNameToken, new ETokenType[] { ETokenType.EQGT });

			Optional<Pair<Type, String>> returnType = processCallChainAndReturnFinalReturnType(
					referencedType.get(),
					CollectionUtils.subListFrom(tokens, indexOfArrowToken),
					includedTypes);

			// Dependency from the actual statement, not the intermediate results
			if ((indexOfClassNameToken != 0) && returnType.isPresent()) {
				addDependencyToReturnType(returnType.get(),
						typeLookupEnvironment, tokens.get(0));
			}
		}
	}

	private void addDependencyToReturnType(Pair<Type, String> returnType,
			ITypeLookupEnvironment typeLookupEnvironment,
			IToken... dependencyLocationTokens) {
		// A null type means only the name is known. It is then looked up again by name and kept as
		// third-party only when that setting is enabled.
		if (returnType.getFirst() != null) {
			processTypeReference(returnType.getFirst(),
					dependencyLocationTokens);
		} else if (settings.includeThirdPartyDependencies) {
			processTypeReference(typeLookupEnvironment, returnType.getSecond(),
					dependencyLocationTokens);
		}
	}

	private void processInstanceMethodCall(List<ShallowEntity> entities,
			ITypeLookupEnvironment typeLookupEnvironment,
			List<Type> includedTypes) {
		// Built once for all statements and queried per statement for variable types.
		ITypeResolution typeResolution = AbapGlobalTypeResolutionUtils
				.createGlobalTypeResolution(entities, typeLookupEnvironment);

		for (ShallowEntity statement : ShallowEntityTraversalUtils
				.listEntitiesOfType(entities, EShallowEntityType.STATEMENT)) {

			// The first matching sequence wins, so each statement is handled as at most one call
			// form.
			if (TokenStreamUtils.containsSequence(statement.ownStartTokens(),
					AbapGlobalTypeResolutionUtils.INSTANCE_METHOD_CALL_SEQUENCE)) {
				processNormalInstanceMethodCall(statement, typeResolution,
						typeLookupEnvironment, includedTypes);
			} else if (TokenStreamUtils.containsSequence(
					statement.ownStartTokens(),
					AbapGlobalTypeResolutionUtils.INSTANCE_INTERFACE_METHOD_CALL_SEQUENCE)) {
				processInstanceInterfaceMethodCall(statement,
						typeLookupEnvironment, includedTypes);
			} else if (TokenStreamUtils.containsSequence(
					statement.ownStartTokens(),
					AbapGlobalTypeResolutionUtils.CONSTRUCTOR_CALL_SEQUENCE)) {
				processConstructorCall(statement, typeLookupEnvironment,
						includedTypes);
			}
		}
	}

	private Optional<Pair<Type, String>> processCallChainAndReturnFinalReturnType(
			Type initialSubjectType, List<IToken> tokens,
			List<Type> includedTypes) {

		Optional<Pair<Type, String>> subjectTypeInfo = Optional
				.of(new Pair<>(initialSubjectType, initialSubjectType.getName()));
		TokenStreamParser parser = new TokenStreamParser(tokens);
		// Stops when a step yields no type information or all tokens are consumed. The last value
		// present is the chain's result.
		while (subjectTypeInfo.isPresent() && (!parser.isDone())) {
			// Remembers where this step starts, so the tokens of one call or attribute access can
			// serve as the location of an intermediate dependency.
			int iterationStartIndex = parser.getConsumedTokenCount();
			switch (parser.currentType()) {
			case EQGT:
				// A null type means only the name of the previous result is known. Its members
				// cannot be resolved, so the chain ends without a result.
				if (subjectTypeInfo.get().getFirst() == null) {
					return Optional.empty();
				}
				subjectTypeInfo = processStaticMethodCallAndGetReturnType(
						subjectTypeInfo.get().getFirst(), parser);
				break;
			case ARROW:
				if (subjectTypeInfo.get().getFirst() == null) {
					return Optional.empty();
				}
				subjectTypeInfo = processInstanceMethodCallAndGetReturnType(
						subjectTypeInfo.get().getFirst(), parser,
						includedTypes);
				break;
			// The terminating dot ends the loop and keeps the type found so far.
			case DOT:
				parser.skipToEnd();
				break;
			// Any other token aborts the chain, and the caller then adds no final dependency.
			default:
				return Optional.empty();
			}
			// Intermediate types are recorded only when another => or -> follows, so the last
			// element of the chain is left to the caller. The location is the tokens consumed in
			// this step: for a->b( )->c( ), the return type of b is recorded at -> b ( ).
			if (settings.includeIntermediaryTypesInCallChain && CHAINED_METHOD_CALL_TOKEN_TYPES
					.contains(parser.currentType())
					&& subjectTypeInfo.isPresent()) {
				addDependencyToReturnType(subjectTypeInfo.get(),
						typeLookupEnvironment,
						CollectionUtils.toArray(
								tokens.subList(iterationStartIndex,
										parser.getConsumedTokenCount()),
								IToken.class));
			}
		}

		return subjectTypeInfo;
	}

	/**
	 * @return the call's return type's name and type object if a method was
	 *         called. Otherwise empty. If no type is found for the return type,
	 *         then the first value of the pair is null.
	 */
	private Optional<Pair<Type, String>> processStaticMethodCallAndGetReturnType(
			Type subjectType, TokenStreamParser parser) {
		// Precondition: the parser stands on =>, which the caller's switch ensures. Otherwise an
		// AssertionError is thrown.
		if (!parser.consumeOneOrZeroOf(ETokenType.EQGT).isPresent()) {
			failWithExpectedTokenType(ETokenType.EQGT, parser);
		}
		// Only an identifier is accepted after =>. Otherwise the step yields no result.
		Optional<IToken> firstIdentifier = parser
				.consumeOneOrZeroOf(ETokenType.IDENTIFIER);
		if (!firstIdentifier.isPresent()) {
			return Optional.empty();
		}
		Optional<String> returnTypeName;
		Optional<Type> returnType;
		// either we have a method call as in class_name=>method_name(...)
		if (parser.currentType() == ETokenType.LPAREN) {
			Optional<DetailedMethodSignature> calledSignature = AbapGlobalTypeResolutionUtils
					.getCalledMethodSignature(firstIdentifier.get().getText(), subjectType,
							typeLookupEnvironment);
			// we have to parse ahead of time to find the DATA() declarations
			// as for these, the method signature alone is often too imprecise as
			// the type is inferred from the method parameter.
			returnTypeName = AbapGlobalTypeResolutionUtils
					.getMethodReturnType(calledSignature);
			returnType = returnTypeName.flatMap(type -> AbapGlobalTypeResolutionUtils
					.lookupType(type, typeLookupEnvironment));
			// The parameter list is consumed even when no signature was found, so the parser ends
			// after the closing parenthesis and the loop sees the next chain token.
			parseParameterListAndHandleDataDeclarations(parser,
					calledSignature);
			// or an attribute
		} else if (CHAINED_METHOD_CALL_TOKEN_TYPES
				.contains(parser.currentType())) {
			returnTypeName = getTypeOfAttribute(subjectType,
					firstIdentifier.get().getText())
							.map(AbapGlobalTypeResolutionUtils::stripRefTo);

			returnType = returnTypeName.flatMap(
					typeName -> findType(typeLookupEnvironment, typeName));
		} else {
			return Optional.empty();
		}

		// if no current type could be determined, we still return the
		// signature's return type as this will be used if it is the last item
		// in the chain
		if (returnType.isPresent()) {
			return Optional.of(new Pair<>(returnType.get(),
					returnTypeName.get()));
		} else if (returnTypeName.isPresent()) {
			return Optional.of(new Pair<>(null, returnTypeName.get()));
		}
		return Optional.empty();
	}

	/**
	 * @param expectedType
	 *            the type expected at the current parser position
	 * @throws AssertionError
	 *             always, describing the actual state of the parser
	 */
	private static void failWithExpectedTokenType(ETokenType expectedType,
			TokenStreamParser parser) throws AssertionError {
		// The checks go from least to most state: get(0) needs a non-empty list, and the current
		// token is only read once the parser is known not to be done.
		if (parser.getTokens().isEmpty()) {
			CCSMAssert.fail("This method assumes that the parser is at an "
					+ expectedType.name()
					+ ". But the parsed token list is empty.");
		}
		if (parser.isDone()) {
			CCSMAssert.fail("This method assumes that the parser is at an "
					+ expectedType.name() + ". But the parser is done (started "
					+ "in line " + parser.getTokens().get(0).getLineNumber()
					+ ")");
		}
		CCSMAssert.fail("This method assumes that the parser is at an "
				+ expectedType.name() + ". Was " + parser.currentType()
				+ " instead in line " + parser.currentToken().getLineNumber());
	}

	/**
	 * @return see
	 *         {@code AbapDependencyExtractor#processStaticMethodCallAndGetReturnType(Type, TokenStreamParser)}
	 */
	private Optional<Pair<Type, String>> processInstanceMethodCallAndGetReturnType(
			Type subjectType, TokenStreamParser parser,
			List<Type> includedTypes) {
		// Precondition: the parser stands on ->, which the caller's switch ensures.
		if (!parser.consumeOneOrZeroOf(ETokenType.ARROW).isPresent()) {
			failWithExpectedTokenType(ETokenType.ARROW, parser);
		}
		Optional<String> returnTypeName = Optional.empty();
		Optional<Type> returnType = Optional.empty();
		// Unlike the static case, character and string literals are accepted as names here.
		Optional<IToken> firstIdentifier = parser
				.consumeOneOrZeroOf(ABAP_IDENTIFIER_TOKEN_TYPES);
		Optional<IToken> secondIdentifier = Optional.empty();
		// A tilde marks the interface~method form, in which the second name is the method.
		if (parser
				.consumeOneOrZeroOf(ETokenType.TILDE)
				.isPresent()) {
			secondIdentifier = parser
					.consumeOneOrZeroOf(ABAP_IDENTIFIER_TOKEN_TYPES);
		}

		// case like ce->if_fbwf_case~get_status_text_or_id(): we have two
		// identifiers, one is the interface, one is the call
		if (firstIdentifier.isPresent() && secondIdentifier.isPresent()) {
			IToken targetTypeToken = firstIdentifier.get();
			IToken methodNameToken = secondIdentifier.get();
			// The interface is looked up independently of the subject type, including types of
			// included programs and local types.
			Optional<Type> subjectInterfaceType = lookupTypeInTypeList(
					targetTypeToken.getText(), includedTypes,
					typeLookupEnvironment);
			if (!subjectInterfaceType.isPresent()) {
				return Optional.empty();
			}
			Optional<DetailedMethodSignature> calledSignature = AbapGlobalTypeResolutionUtils
					.getCalledMethodSignature(methodNameToken.getText(),
							subjectInterfaceType.get(), typeLookupEnvironment);
			// we have to parse ahead of time to find the DATA() declarations
			// as for these, the method signature alone is often too imprecise as
			// the type is inferred from the method parameter.
			returnTypeName = AbapGlobalTypeResolutionUtils
					.getMethodReturnType(calledSignature);
			// This branch resolves the return type through included and local types, while the
			// plain call below uses findType.
			returnType = returnTypeName.flatMap(
					typeName -> lookupTypeInTypeList(typeName, includedTypes,
							typeLookupEnvironment));
			parseParameterListAndHandleDataDeclarations(parser,
					calledSignature);
			// case like ce->get_status_text_or_id(): we have only the call
		} else if (firstIdentifier.isPresent()
				&& (parser.currentType() == ETokenType.LPAREN)) {
			IToken methodNameToken = firstIdentifier.get();
			Optional<DetailedMethodSignature> calledSignature = AbapGlobalTypeResolutionUtils
					.getCalledMethodSignature(methodNameToken.getText(),
							subjectType, typeLookupEnvironment);
			// we have to parse ahead of time to find the DATA() declarations
			// as for these, the method signature alone is often too imprecise as
			// the type is inferred from the method parameter.
			returnTypeName = AbapGlobalTypeResolutionUtils
					.getMethodReturnType(calledSignature);
			returnType = returnTypeName.flatMap(
					typeName -> findType(typeLookupEnvironment, typeName));
			parseParameterListAndHandleDataDeclarations(parser,
					calledSignature);
		} else if (firstIdentifier.isPresent()
				&& CHAINED_METHOD_CALL_TOKEN_TYPES
						.contains(parser.currentType())) {
			returnTypeName = getTypeOfAttribute(subjectType,
					firstIdentifier.get().getText())
							.map(AbapGlobalTypeResolutionUtils::stripRefTo);
			returnType = returnTypeName.flatMap(
					typeName -> findType(typeLookupEnvironment, typeName));
		}

		// if no current type could be determined, we still return the
		// signature's return type as this will be used if it is the last item
		// in the chain
		if (returnType.isPresent()) {
			return Optional.of(new Pair<>(returnType.get(),
					returnTypeName.get()));
		} else if (returnTypeName.isPresent()) {
			return Optional.of(new Pair<>(null, returnTypeName.get()));
		}
		return Optional.empty();
	}

	/**
	 * Parse the token at the parser's position as entrance to a function call's
	 * parameter list and add a dependency for all types references in a DATA()
	 * declaration.
	 */
	private void parseParameterListAndHandleDataDeclarations(
			TokenStreamParser parser,
			Optional<DetailedMethodSignature> calledSignature) {
		// The first value tells whether the parentheses were balanced. The parser is advanced
		// either way.
		Pair<Boolean, List<IToken>> parameterTokens = parser
				.skipBalancedParentheses();

		// Without balanced parentheses or a known signature, DATA() declarations cannot be typed.
		if (!parameterTokens.getFirst() || !calledSignature.isPresent()) {
			return;
		}

		List<IToken> tokens = parameterTokens.getSecond();
		Optional<AbapMethodCallRecognizer.MethodCallInfo> methodCall = AbapMethodCallRecognizer
				.parseParameterList(tokens,
						calledSignature.get().methodName);
		if (!methodCall.isPresent()) {
			// we cannot analyze further as calls were parsed incorrectly
			return;
		}

		// handle `data(attribute_name)` type parameters
		List<Integer> dataDeclarationIndices = TokenStreamUtils
				.allStartingIndicesOfTypeSequence(tokens, 0, tokens.size(),
						new ETokenType[] { ETokenType.DATA,
								ETokenType.LPAREN });
		for (Map.Entry<String, String> importingParameter : methodCall
				.get().getImportingParameters().entrySet()) {
			String parameterValue = importingParameter.getValue();
			// Only importing values containing DATA ( declare a variable inline; the check ignores
			// case.
			if (!parameterValue.toUpperCase().contains("DATA (")) {
				continue;
			}
			// Worked example: the value "DATA ( lv_x )" has length 13, so substring(6, 12) gives "
			// lv_x " and trimming yields "lv_x".
			String parameterName = parameterValue
					.substring("DATA (".length(), parameterValue.length() - 1)
					.trim();
			// Picks the first DATA( declaration whose name matches, ignoring case.
			Optional<Integer> parameterNameTokenIndex = dataDeclarationIndices
					.stream()
					.filter(index -> tokens.get(index + 2).getText()
							.equalsIgnoreCase(parameterName))
					.findFirst();
			// An importing value at the call site receives what the called method declares as
			// EXPORTING, so the type comes from the exporting parameter of the same name.
			Optional<String> importingType = getExportingParameterTypeName(
					calledSignature.get(), importingParameter.getKey());
			// A dependency is added only when both the type and the declaring tokens are found.
			if (importingType.isPresent() && parameterNameTokenIndex
					.isPresent()) {
				processTypeReference(typeLookupEnvironment,
						importingType.get(),
						CollectionUtils.toArray(
								tokens.subList(
										parameterNameTokenIndex.get(),
										parameterNameTokenIndex.get() + 4),
								IToken.class));
			}
		}
	}

	private static Optional<String> getTypeOfAttribute(Type subjectType,
			String attributeName) {
		return subjectType.getAttributeByName(attributeName)
				.map(AttributeDefinition::getType);
	}

	/**
	 * @param statement
	 *            a statement containing the sequence in
	 *            {@link AbapGlobalTypeResolutionUtils#CONSTRUCTOR_CALL_SEQUENCE}
	 */
	private void processConstructorCall(ShallowEntity statement,
			ITypeLookupEnvironment typeLookupEnvironment,
			List<Type> includedTypes) throws AssertionError {
		int startIndex = TokenStreamUtils.firstTokenOfTypeSequence(
				statement.ownStartTokens(), 0,
				AbapGlobalTypeResolutionUtils.CONSTRUCTOR_CALL_SEQUENCE);
		CCSMAssert.isTrue(startIndex != -1,
				"called with non-matching shallow entity: " + statement);

		// The type name directly follows the first token of the constructor sequence. That first
		// token is the location.
		String constructedTypeName = statement.ownStartTokens()
				.get(startIndex + 1).getText();

		// skip create #; notation
		if (constructedTypeName.equals("#")) {
			return;
		}

		Optional<Type> constructedType = lookupTypeInTypeList(
				constructedTypeName, includedTypes, typeLookupEnvironment);
		TextRegionLocation statementLocation = createLocation(uniformPath,
				statement.ownStartTokens().get(startIndex));
		// A resolved type is recorded by its own name. An unresolved one is recorded by its text
		// as written, and only with third-party dependencies enabled.
		if (constructedType.isPresent()) {
			dependencies.add(constructedType.get().getName(),
					statementLocation);
		} else if (settings.includeThirdPartyDependencies) {
			dependencies.add(constructedTypeName, statementLocation);
		}
	}

	/**
	 * Lookup order: the global name first, then the name prefixed with each included type's name
	 * up to the first '@' plus a dot, then the name prefixed with the own unique name. Example:
	 * included type "A@B" and name "T" give "A.T".
	 */
	private Optional<Type> lookupTypeInTypeList(String typeName,
			List<Type> potentialContainingTypes,
			ITypeLookupEnvironment typeLookupEnvironment) {
		Optional<Type> type = AbapGlobalTypeResolutionUtils.lookupType(typeName,
				typeLookupEnvironment);
		if (type.isPresent()) {
			return type;
		}

		for (Type potentialContainingType : potentialContainingTypes) {
			type = AbapGlobalTypeResolutionUtils.lookupType(
					StringUtils.getFirstPart(potentialContainingType.getName(),
							'@') + "." + typeName,
					typeLookupEnvironment);
			if (type.isPresent()) {
				return type;
			}
		}

		type = AbapGlobalTypeResolutionUtils.lookupType(
				ownElementName.getUniqueName() + "." + typeName,
				typeLookupEnvironment);
		if (type.isPresent()) {
			return type;
		}

		return Optional.empty();
	}

	private void processNormalInstanceMethodCall(ShallowEntity statement,
			ITypeResolution typeResolution,
			ITypeLookupEnvironment typeLookupEnvironment,
			List<Type> includedTypes) {
		int startIndex = TokenStreamUtils.firstTokenOfTypeSequence(
				statement.ownStartTokens(), 0,
				AbapGlobalTypeResolutionUtils.INSTANCE_METHOD_CALL_SEQUENCE);
		CCSMAssert.isTrue(startIndex != -1,
				"called with non-matching shallow entity: " + statement);
		String instanceIdentifierName = statement.ownStartTokens()
				.get(startIndex).getText();
		IToken methodNameToken = statement.ownStartTokens()
				.get(startIndex + 2);

		// Calls on ME or SUPER are skipped.
		if (instanceIdentifierName.equalsIgnoreCase("SUPER")
				|| instanceIdentifierName.equalsIgnoreCase("ME")) {
			return;
		}

		TypedVariable subjectTypeInfo = typeResolution
				.getTypeLookup(statement).getTypeInfo(instanceIdentifierName);
		// Null when the variable's type is not known in this statement's scope.
		if (subjectTypeInfo == null) {
			return;
		}

		Optional<Type> subjectType = lookupTypeInTypeList(
				AbapGlobalTypeResolutionUtils
						.stripRefTo(subjectTypeInfo.getTypeName()),
				includedTypes, typeLookupEnvironment);

		if (!subjectType.isPresent()) {
			return;
		}

		// The chain starts right after the instance name, where the loop expects ->.
		List<IToken> callChainTokens = CollectionUtils
				.subListFrom(statement.ownStartTokens(), startIndex + 1);

		Optional<Pair<Type, String>> returnType = processCallChainAndReturnFinalReturnType(
				subjectType.get(), callChainTokens, includedTypes);

		// Dependency from the actual statement, not the intermediate results
		if ((startIndex != 0) && returnType.isPresent()) {
			addDependencyToReturnType(returnType.get(), typeLookupEnvironment,
					methodNameToken);
		}
	}

	private void processInstanceInterfaceMethodCall(ShallowEntity statement,
			ITypeLookupEnvironment typeLookupEnvironment,
			List<Type> includedTypes) {
		int startIndex = TokenStreamUtils.firstTokenOfTypeSequence(
				statement.ownStartTokens(), 0,
				AbapGlobalTypeResolutionUtils.INSTANCE_INTERFACE_METHOD_CALL_SEQUENCE);
		CCSMAssert.isTrue(startIndex != -1,
				"called with non-matching shallow entity: " + statement);

		// The interface name and the method name sit two and four tokens after the start of the
		// interface call sequence.
		IToken targetTypeToken = statement.ownStartTokens()
				.get(startIndex + 2);
		IToken methodToken = statement.ownStartTokens()
				.get(startIndex + 4);

		Optional<Type> subjectType = lookupTypeInTypeList(
				targetTypeToken.getText(), includedTypes,
				typeLookupEnvironment);

		if (!subjectType.isPresent()) {
			return;
		}

		Optional<String> returnType = AbapGlobalTypeResolutionUtils
				.getCalledMethodReturnType(methodToken.getText(),
						subjectType.get(), typeLookupEnvironment);
		Optional<Type> resolvedReturnType = returnType.flatMap(
				typeName -> lookupTypeInTypeList(typeName,
						includedTypes, typeLookupEnvironment));
		// Only a resolved return type is recorded here. Unlike the other call forms, there is no
		// name-only fallback for third-party types.
		if (resolvedReturnType.isPresent() && (startIndex != 0)) {
			processTypeReference(resolvedReturnType.get(), methodToken);
		}
	}

	private static Optional<String> getExportingParameterTypeName(
			DetailedMethodSignature signature, String parameterName) {
		// The first EXPORTING parameter with a matching name decides. The "<unknown type>"
		// placeholder gives empty, and REF TO is stripped from the type name.
		for (TypedVariable parameter : signature.parameters) {
			if (parameter.getModifiers().stream().anyMatch(
					modifier -> modifier.getType() == ETokenType.EXPORTING)
					&& parameter.getVariableName()
							.equalsIgnoreCase(parameterName)) {
				if (!parameter.getTypeName()
						.equals("<unknown type>")) {
					return Optional.of(AbapGlobalTypeResolutionUtils
							.stripRefTo(parameter.getTypeName()));
				}
				return Optional.empty();
			}
		}
		return Optional.empty();
	}

	/**
	 * Analyzes the references to classes using the {@code REF TO} notation.
	 */
	private void processClassReferences(List<IToken> tokens,
			ITypeLookupEnvironment typeLookupEnvironment) {
		for (List<IToken> match : REFERENCE_PATTERN.matchAll(tokens)) {
			// the type name is last element in matching stream
			IToken token = CollectionUtils.getLast(match);
			// The text is used as written; quotes or @ are not stripped here.
			String targetName = token.getText();
			processTypeReference(typeLookupEnvironment, targetName, token);
		}
	}

	/**
	 * Analyzes type casts.
	 */
	private void processTypeCasts(List<IToken> tokens,
			ITypeLookupEnvironment typeLookupEnvironment) {
		for (List<IToken> match : TYPE_CAST_PATTERN.matchAll(tokens)) {
			// index 1 is where the casted type is identified by the pattern
			IToken token = match.get(1);
			String targetName = token.getText();

			// we ignore type casts with a '#'
			if (targetName.equals("#")) {
				continue;
			}
			processTypeReference(typeLookupEnvironment, targetName, token);
		}
	}

	/**
	 * Analyzes references to superclasses (types that the current type inherits
	 * from) and to implemented interfaces.
	 */
	private void processInheritance(List<IToken> tokens,
			ITypeLookupEnvironment typeLookupEnvironment) {
		// inheritance
		for (List<IToken> match : INHERITANCE_PATTERN.matchAll(tokens)) {
			// type name is last element of matching stream
			IToken token = CollectionUtils.getLast(match);
			String targetName = token.getText();
			processTypeReference(typeLookupEnvironment, targetName, token);
		}
		// interfaces
		for (List<IToken> match : INTERFACE_PATTERN.matchAll(tokens)) {
			// type name is last element of matching stream
			IToken token = CollectionUtils.getLast(match);
			String targetName = token.getText();
			processTypeReference(typeLookupEnvironment, targetName, token);
		}
	}

	/**
	 * Adds a dependency to the type that is referenced by targetName. If no
	 * type is found and the settings allow dependencies to Third-Party types
	 * then the type is also added.
	 */
	private void processTypeReference(
			ITypeLookupEnvironment typeLookupEnvironment, String targetName,
			IToken... locationTokens) {
		// Unresolved names are kept in upper case, and only when third-party dependencies are
		// enabled.
		Optional<Type> resolvedType = findType(typeLookupEnvironment,
				targetName);
		if (resolvedType.isPresent()) {
			processTypeReference(resolvedType.get(), locationTokens);
			return;
		}
		if (settings.includeThirdPartyDependencies) {
			TextRegionLocation location = createLocation(uniformPath,
					locationTokens);
			dependencies.add(targetName.toUpperCase(), location);
		}
	}

	/**
	 * Adds a dependency to the resolved type at the location of the given
	 * tokens.
	 */
	private void processTypeReference(Type resolvedType,
			IToken... token) {
		TextRegionLocation location = createLocation(uniformPath, token);
		dependencies.add(resolvedType.getName(), location);
	}

	/**
	 * Tries to find a class or interface type by name, first globally and then
	 * among the local types of the current element.
	 */
	private Optional<Type> findType(
			ITypeLookupEnvironment typeLookupEnvironment, String typeName) {
		return findType(typeLookupEnvironment, typeName, ownElementName);
	}

	/**
	 * Tries to find a class or interface type by name, first globally and then
	 * among the local types of the given element.
	 */
	public static Optional<Type> findType(ITypeLookupEnvironment typeLookupEnvironment, String typeName,
			UniqueAbapElementName ownElementName) {
		// The first hit wins, in this order: global class, global interface, local class, local
		// interface. Local means prefixed with the own unique name and a dot.
		UniqueAbapElementName className = new UniqueAbapElementName(typeName,
				EAbapObjectType.CLAS);
		UniqueAbapElementName interfaceName = new UniqueAbapElementName(
				typeName, EAbapObjectType.INTF);
		String localTypesPrefix = ownElementName.getUniqueName() + ".";
		if (typeLookupEnvironment.isKnownType(className.getUniqueName())) {
			return Optional.of(typeLookupEnvironment
					.lookupType(className.getUniqueName()));
		}
		if (typeLookupEnvironment.isKnownType(interfaceName.getUniqueName())) {
			return Optional.of(typeLookupEnvironment
					.lookupType(interfaceName.getUniqueName()));
		}
		if (typeLookupEnvironment
				.isKnownType(localTypesPrefix + className.getUniqueName())) {
			return Optional.of(typeLookupEnvironment
					.lookupType(localTypesPrefix + className.getUniqueName()));
		}
		if (typeLookupEnvironment.isKnownType(
				localTypesPrefix + interfaceName.getUniqueName())) {
			return Optional.of(typeLookupEnvironment.lookupType(
					localTypesPrefix + interfaceName.getUniqueName()));
		}
		return Optional.empty();
	}

	public static String getReferencedAbapName(IToken token) {
		String tokenText = token.getText();
		// Literals of at least two characters lose their first and last character and surrounding
		// blanks, so 'zfoo ' becomes zfoo. Shorter literals are returned unchanged.
		if (token.getType().getTokenClass() == ETokenType.ETokenClass.LITERAL
				&& tokenText.length() >= 2) {
			// strip surrounding quotes
			return tokenText.substring(1, tokenText.length() - 1).trim();
		}
		// A leading @ on an identifier is dropped, so @lv_x becomes lv_x.
		if (token.getType().getTokenClass() == ETokenType.ETokenClass.IDENTIFIER
				&& tokenText.startsWith("@")) {
			return StringUtils.stripPrefix(tokenText, "@").trim();
		}

		return tokenText;
	}

	/**
	 * Returns the preprocessed tokens for the input token element without
	 * comments.
	 * <p>
	 * We use the shallow parser, which doesn't know comments, so all tokens we
	 * see are actually code tokens.
	 */
	private static List<IToken> getTokens(TokenElementInfo tokenElementInfo) {
		// Comments are removed before preprocessing, so the parser only sees code tokens.
		return new AbapPreprocessor().preprocess(tokenElementInfo.getUniformPath(),
				getRawTokensWithoutComments(tokenElementInfo));
	}
}
