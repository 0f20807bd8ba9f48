/*
 * Turns one ABAP source file into a list of dependencies by running a fixed sequence of passes
 * over its preprocessed, comment-free tokens. Most passes match token patterns, while the
 * instance-call pass shallow-parses the file and resolves variable types. Every pass appends a
 * target name and the location of its token to the shared dependencies map. The result is a single
 * TypeDependencies keyed by the element name derived from the path. Includes are processed first
 * because the types they resolve act as containers for local-type lookups in the later constructor
 * and instance-call passes. Both fields are overwritten per call, so one instance must not run two
 * extractions at the same time.
 */
package org.solmerio.engine.index.dependencies.abap;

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
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.abap.AbapMethodCallRecognizer;
import eu.galriro.check.framework.util.abap.AbapMethodCallRecognizer.MethodCallInfo;

import java.util.ArrayList;
import java.util.Collections;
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
import org.solmerio.engine.index.dependencies.type.DetailedMethodSignature;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses ABAP code and extracts dependencies between the keys in the type
 * lookup environment.
 */
public class AbapDependencyExtractor extends DependencyExtractorBase {

	/** Pattern for finding INCLUDE statements. */
	private static final TokenTypePattern INCLUDE_PATTERN = new TokenTypePattern(
			"<INCLUDE><IDENTIFIER>(<IF><FOUND>)?<DOT>");

	/** Pattern for finding <code>call function 'XYZ'</code> */
	private static final TokenTypePattern FUNCTION_CALL_PATTERN = new TokenTypePattern(
			"<CALL><FUNCTION>(<IDENTIFIER>|<CHARACTER_LITERAL>|<STRING_LITERAL>)");

	/** Pattern for finding static method calls */
	private static final TokenTypePattern STATIC_METHOD_CALL_PATTERN = new TokenTypePattern(
			"(<CALL><METHOD>)?<LPAREN>?(<IDENTIFIER>|<CHARACTER_LITERAL>|<STRING_LITERAL>)<RPAREN>?<EQGT><LPAREN>?(<IDENTIFIER>|<CHARACTER_LITERAL>|<STRING_LITERAL>)<RPAREN>?");

	/** Pattern for finding REF TO references. */
	private static final TokenTypePattern REFERENCE_PATTERN = new TokenTypePattern(
			"<TYPE><REF><TO><IDENTIFIER>");
	
	/** Pattern for type casts (CAST <identifier>( ... )). */
	private static final TokenTypePattern TYPE_CAST_PATTERN = new TokenTypePattern(
			"<CAST><IDENTIFIER><LPAREN>");
	
	/** Pattern for inheritance references. */
	private static final TokenTypePattern INHERITANCE_PATTERN = new TokenTypePattern(
			"<INHERITING><FROM><IDENTIFIER>");

	/** Pattern for interface references. */
	private static final TokenTypePattern INTERFACE_PATTERN = new TokenTypePattern(
			"<INTERFACES><IDENTIFIER>");

	/**
	 * Predicate that is true for tokens that most likely designate (ABAP)
	 * elements.
	 */
	private static final Predicate<IToken> TOKEN_IS_LITERAL_OR_IDENTIFIER = token -> token.getType().getTokenClass() == ETokenClass.LITERAL
			|| token.getType() == ETokenType.IDENTIFIER;

	/** Own element name */
	private UniqueAbapElementName ownElementName;

	/**
	 * Collects, per target name, the locations of all tokens that reference it. Repeated
	 * references to one target add further locations under the same key rather than new keys.
	 */
	private final ListMap<String, ElementLocation> dependencies = new ListMap<>();

	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			boolean includeThirdPartyDependencies, ISolmeRioLogger logger) {
		// The map is an instance field reused between calls, so without this clear the
		// dependencies of a previously processed file would end up in this result.
		dependencies.clear();

		// Must be set before any pass runs, because lookupTypeInTypeList and processTypeReference
		// build local type names from it.
		ownElementName = AbapUtils.createElementNameFromPath(uniformPath);

		List<IToken> tokens = getTokens(tokenElementInfo);

		// Runs first because the returned types are the containers searched for local types by the
		// constructor and instance-call handlers below.
		List<Type> includedTypes = processIncludes(tokens, typeLookupEnvironment);

		processFunctionCalls(tokens, typeLookupEnvironment, includeThirdPartyDependencies);
		
		processClassMethodCalls(tokens, typeLookupEnvironment, includeThirdPartyDependencies);
		
		// Parsing can fail on code the shallow parser does not understand. Catching the failure
		// keeps the dependencies already found and still runs the remaining passes. It also drops
		// any instance-call dependencies collected before the failure point.
		try {
			processInstanceMethodCall(tokens, typeLookupEnvironment, includedTypes,
					includeThirdPartyDependencies);
		} catch (ShallowParserException e) {
			logger.warn("Parsing Exception while checking dynamic method calls in " + tokenElementInfo.getUniformPath(), e);
			// Best effort: continue with the remaining dependency kinds
		}

		processClassReferences(tokens, typeLookupEnvironment, includeThirdPartyDependencies);

		processTypeCasts(tokens, typeLookupEnvironment, includeThirdPartyDependencies);

		processInheritance(tokens, typeLookupEnvironment, includeThirdPartyDependencies);

		processTypePoolReferences(tokens, typeLookupEnvironment, includeThirdPartyDependencies);

		processAuthorityCheckObjectReferences(tokens, typeLookupEnvironment, includeThirdPartyDependencies);

		processCallTransactionReferences(tokens, typeLookupEnvironment, includeThirdPartyDependencies);

		// All passes write into the same map, so one TypeDependencies for this element carries
		// every kind of dependency found.
		return Collections.singletonList(new TypeDependencies(ownElementName.getUniqueName(),
				dependencies));
	}

	private void processCallTransactionReferences(List<IToken> tokens,
			ITypeLookupEnvironment typeLookupEnvironment,
			boolean includeThirdPartyDependencies) {

		// The matcher returns the index of the CALL token of each CALL TRANSACTION 'literal'
		// sequence, and +2 moves to the literal. For example, a sequence starting at index 10
		// yields name index 12.
		List<Integer> nameIndices = TokenStreamUtils.firstTokenOfTypeSequences(
				tokens,
				0,
				new ETokenType[] { ETokenType.CALL, ETokenType.TRANSACTION,
						ETokenType.CHARACTER_LITERAL })
				.stream().map(index -> index + 2).collect(Collectors.toList());

		addDependenciesForNames(nameIndices, EAbapObjectType.TRAN, tokens, typeLookupEnvironment, includeThirdPartyDependencies);
	}

	private void processAuthorityCheckObjectReferences(List<IToken> tokens,
			ITypeLookupEnvironment typeLookupEnvironment,
			boolean includeThirdPartyDependencies) {
		// Same scheme as for transactions: AUTHORITY-CHECK OBJECT 'literal' starts at the returned
		// index, and the object name sits two tokens later.
		List<Integer> nameIndices = TokenStreamUtils.firstTokenOfTypeSequences(
				tokens,
				0,
				new ETokenType[] { ETokenType.AUTHORITY_CHECK, ETokenType.OBJECT,
						ETokenType.CHARACTER_LITERAL })
				.stream().map(index -> index + 2).collect(Collectors.toList());

		addDependenciesForNames(nameIndices, EAbapObjectType.SUSO, tokens, typeLookupEnvironment, includeThirdPartyDependencies);
	}

	private void processTypePoolReferences(List<IToken> tokens,
			ITypeLookupEnvironment typeLookupEnvironment,
			boolean includeThirdPartyDependencies) {
		// Only the form with a single pool name followed directly by a dot matches. The +1 moves
		// from TYPE-POOLS to the pool identifier.
		List<Integer> nameIndices = TokenStreamUtils.firstTokenOfTypeSequences(
				tokens,
				0,
				new ETokenType[] { ETokenType.TYPE_POOLS, ETokenType.IDENTIFIER,
						ETokenType.DOT })
				.stream().map(index -> index + 1).collect(Collectors.toList());

		addDependenciesForNames(nameIndices, EAbapObjectType.TYPE, tokens, typeLookupEnvironment, includeThirdPartyDependencies);
	}

	private void addDependenciesForNames(List<Integer> nameIndices, EAbapObjectType typeOfReference, List<IToken> tokens, ITypeLookupEnvironment typeLookupEnvironment, boolean includeThirdPartyDependencies) {
		// Unlike the other passes, this records the typed unique name even for unknown targets
		// when third-party dependencies are on, rather than the plain name.
		for (int nameIndex : nameIndices) {
			TextRegionLocation location = createLocation(uniformPath, tokens.get(nameIndex));
			// Quotes or an @ prefix are removed first, and the name is upper-cased so that 'va01'
			// and 'VA01' produce the same key.
			String abapName = getReferencedAbapName(tokens.get(nameIndex)).toUpperCase();
			String uniqueObjectName = new UniqueAbapElementName(abapName, typeOfReference).getUniqueName();
			
			// ignore only when unknown type and third party off
			boolean isIgnoredThirdParty =
					!includeThirdPartyDependencies && !typeLookupEnvironment.isKnownType(uniqueObjectName);
			if (!isIgnoredThirdParty) {
				dependencies.add(uniqueObjectName, location);
			}
		}
	}

	/** Processes all include statements. */
	private List<Type> processIncludes(List<IToken> tokens, ITypeLookupEnvironment typeLookupEnvironment) {
		List<Type> includedTypes = new ArrayList<>();
		// The optional IF FOUND group lets both INCLUDE x. and INCLUDE x IF FOUND. match, and in
		// both forms index 1 is the include name.
		for (List<IToken> match : INCLUDE_PATTERN.matchAll(tokens)) {
			String includedProgram = match.get(1).getText();
			UniqueAbapElementName programName = new UniqueAbapElementName(includedProgram,
					EAbapObjectType.PROG);
			UniqueAbapElementName functionGroupName = new UniqueAbapElementName(
					includedProgram, EAbapObjectType.FUGR);
			TextRegionLocation location = createLocation(uniformPath, match.get(1));
			
			// A program of that name is preferred over a function group of the same name. Only
			// resolved includes contribute to includedTypes.
			if (typeLookupEnvironment.isKnownType(programName.getUniqueName())) {
				dependencies.add(programName.getUniqueName(), location);
				includedTypes.add(typeLookupEnvironment.lookupType(programName.getUniqueName()));
			} else if (typeLookupEnvironment.isKnownType(functionGroupName.getUniqueName())) {
				dependencies.add(functionGroupName.getUniqueName(), location);
				includedTypes.add(typeLookupEnvironment.lookupType(functionGroupName.getUniqueName()));
			} else {
				// Unresolved includes are recorded under their upper-cased raw name even when
				// third-party dependencies are off.
				dependencies.add(includedProgram.toUpperCase(), location);
			}
		}
		return includedTypes;
	}

	/** Processes all function calls via CALL FUNCTION. */
	private void processFunctionCalls(List<IToken> tokens, ITypeLookupEnvironment typeLookupEnvironment,
			boolean includeThirdPartyDependencies) {
		for (List<IToken> match : FUNCTION_CALL_PATTERN.matchAll(tokens)) {
			// Index 2 is the token after CALL FUNCTION, which may be a quoted literal and is
			// unquoted by getReferencedAbapName.
			IToken token = match.get(2);
			TextRegionLocation location = createLocation(uniformPath, token);
			String referencedFunctionName = getReferencedAbapName(token);
			String uniqueFunctionName = AbapTypeExtractor
					.createUniqueFunctionIdentifier(referencedFunctionName);
			// A known function is recorded under its unique identifier. An unknown one is recorded
			// under its plain upper-cased name, and only when third-party dependencies are
			// included.
			if (typeLookupEnvironment
					.isKnownType(uniqueFunctionName)) {
				dependencies.add(uniqueFunctionName, location);
			} else if (includeThirdPartyDependencies) {
				dependencies.add(referencedFunctionName.toUpperCase(), location);
			}
		}
	}

	/** Processes all static class method calls via `=>`. */
	private void processClassMethodCalls(List<IToken> tokens, ITypeLookupEnvironment typeLookupEnvironment,
			boolean includeThirdPartyDependencies) {
		// The pattern tolerates a leading CALL METHOD and parentheses around either name. For
		// example, CALL METHOD zcl_a=>get matches the tokens CALL METHOD zcl_a => get.
		for (List<IToken> match : STATIC_METHOD_CALL_PATTERN.matchAll(tokens)) {
			int indexOfClassNameToken = CollectionUtils.indexOfFirstMatch(match,
					TOKEN_IS_LITERAL_OR_IDENTIFIER);
			// The pattern requires an identifier or literal before =>, so a missing class name
			// means the pattern and the predicate disagree.
			CCSMAssert.isTrue(indexOfClassNameToken != -1, () -> "Could not find classname in static call: " +
					tokens.get(0).getOriginId() + ":" + tokens.get(0).getLineNumber());
			IToken classNameToken = match.get(indexOfClassNameToken);
			// The class itself is recorded first, independently of whether its method's return
			// type can be resolved.
			processTypeReference(typeLookupEnvironment, classNameToken,
					getReferencedAbapName(classNameToken), includeThirdPartyDependencies);

			// Lookup uses the raw token text, so a quoted class name is looked up with its quotes.
			Optional<Type> referencedType = AbapGlobalTypeResolutionUtils.lookupType(classNameToken.getText(),
					typeLookupEnvironment);

			if (!referencedType.isPresent()) {
				// continue - no information to add here
				continue;
			}

			// indexOfFirstMatch returns an index relative to the sublist. For match [zcl_a, =>,
			// get], the arrow is at 1, the sublist [=>, get] matches at 1, and the method index is
			// 2. If nothing matches, the -1 result makes the sum less than the arrow index, which
			// the following check rejects.
			int indexOfArrowToken = TokenStreamUtils.firstTokenOfType(match, indexOfClassNameToken, ETokenType.EQGT);
			int indexOfMethodName = indexOfArrowToken + CollectionUtils.indexOfFirstMatch(
					match.subList(indexOfArrowToken, match.size()), TOKEN_IS_LITERAL_OR_IDENTIFIER);
			if (indexOfMethodName > indexOfArrowToken) {
				IToken methodNameToken = match.get(indexOfMethodName);
				Optional<String> returnTypeName = AbapGlobalTypeResolutionUtils.getCalledMethodReturnType(
						methodNameToken.getText(), referencedType.get(), typeLookupEnvironment);
				Optional<Type> returnType = returnTypeName.map(type ->
					AbapGlobalTypeResolutionUtils.lookupType(type, typeLookupEnvironment).orElse(null));
				// A resolvable return type is recorded under its type name. A return type name
				// that exists but cannot be resolved is recorded as name@UNKNOWN, only with
				// third-party dependencies on. Both are located at the class name token.
				if (returnType.isPresent()) {
					dependencies.add(returnType.get().getName(), createLocation(uniformPath, classNameToken));
				} else if (returnTypeName.isPresent() && includeThirdPartyDependencies) {
					dependencies.add(returnTypeName.get() + '@' + "UNKNOWN",
							createLocation(uniformPath, classNameToken));
				}
			}
		}
	}

	/**
	 * Tries to resolve type information (using lookup and such) and then looks
	 * at method calls with dynamic and known return value types.
	 */
	private void processInstanceMethodCall(List<IToken> tokens, ITypeLookupEnvironment typeLookupEnvironment,
			List<Type> includedTypes, boolean includeThirdPartyDependencies)
			throws ShallowParserException {
		// The type resolution is built once for the whole file and then queried per statement. The
		// three sequences are checked in order and only the first one found decides, so a
		// statement holding both an instance call and a constructor call is handled as an instance
		// call only.
		List<ShallowEntity> entities = ShallowParserFactory.createParser(ELanguage.ABAP)
				.parseTopLevel(tokens);
		ITypeResolution typeResolution = AbapGlobalTypeResolutionUtils
				.createGlobalTypeResolution(entities, typeLookupEnvironment);

		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(entities, EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			if (TokenStreamUtils.containsSequence(statement.ownStartTokens(),
					AbapGlobalTypeResolutionUtils.INSTANCE_METHOD_CALL_SEQUENCE)) {
				processNormalInstanceMethodCall(statement, typeResolution,
						typeLookupEnvironment,
						includedTypes, includeThirdPartyDependencies);
			} else if (TokenStreamUtils.containsSequence(statement.ownStartTokens(),
					AbapGlobalTypeResolutionUtils.INSTANCE_INTERFACE_METHOD_CALL_SEQUENCE)) {
				processInstanceInterfaceMethodCall(statement, typeLookupEnvironment,
						includedTypes, includeThirdPartyDependencies);
			} else if (TokenStreamUtils.containsSequence(statement.ownStartTokens(),
					AbapGlobalTypeResolutionUtils.CONSTRUCTOR_CALL_SEQUENCE)) {
				processConstructorCall(statement, typeLookupEnvironment, includedTypes,
						includeThirdPartyDependencies);
			}
		}
	}

	private void processConstructorCall(ShallowEntity statement, ITypeLookupEnvironment typeLookupEnvironment,
			List<Type> includedTypes, boolean includeThirdPartyDependencies) throws AssertionError {
		// Index startIndex+1 is taken as the constructed type name.
		int startIndex = TokenStreamUtils.firstTokenOfTypeSequence(statement.ownStartTokens(),
				0, AbapGlobalTypeResolutionUtils.CONSTRUCTOR_CALL_SEQUENCE);
		CCSMAssert.isTrue(startIndex != -1, "called with non-matching shallow entity: " + statement);

		String constructedTypeName = statement.ownStartTokens().get(startIndex + 1).getText();
		// For example, NEW #( ) derives its type from context, so there is no name to record.
		if (constructedTypeName.equals("#")) {
			// constructor calls with # do not name the constructed type
			return;
		}

		Optional<Type> constructedType = lookupTypeInTypeList(
				constructedTypeName, includedTypes, typeLookupEnvironment);

		TextRegionLocation statementLocation = createLocation(uniformPath,
				statement.ownStartTokens().get(startIndex));
		// An unknown constructed type is recorded as written, without upper-casing, unlike most
		// other passes.
		if (constructedType.isPresent()) {
			dependencies.add(constructedType.get().getName(), statementLocation);
		} else if (includeThirdPartyDependencies) {
			dependencies.add(constructedTypeName, statementLocation);
		}
	}

	/**
	 * Resolves a name in three steps and returns the first hit: as a global name, then as a local
	 * type of each included type, then as a local type of this element. For an included type named
	 * A@B and typeName LCL, the second step tries A.LCL. The third step prefixes the full unique
	 * name of this element without cutting at '@'.
	 */
	private Optional<Type> lookupTypeInTypeList(String typeName, List<Type> potentialContainingTypes,
			ITypeLookupEnvironment typeLookupEnvironment) {
		Optional<Type> type = AbapGlobalTypeResolutionUtils.lookupType(typeName,
				typeLookupEnvironment);
		if (type.isPresent()) {
			return type;
		}

		for (Type potentialContainingType : potentialContainingTypes) {
			type = AbapGlobalTypeResolutionUtils.lookupType(
					StringUtils.getFirstPart(potentialContainingType.getName(), '@') + "." + typeName,
					typeLookupEnvironment);
			if (type.isPresent()) {
				return type;
			}
		}

		// for local classes
		type = AbapGlobalTypeResolutionUtils.lookupType(
				ownElementName.getUniqueName() + "." + typeName, typeLookupEnvironment);
		if (type.isPresent()) {
			return type;
		}

		return Optional.empty();
	}

	private void processNormalInstanceMethodCall(ShallowEntity statement,
			ITypeResolution typeResolution, ITypeLookupEnvironment typeLookupEnvironment,
			List<Type> includedTypes, boolean includeThirdPartyDependencies) {
		// The token at startIndex is the variable the method is called on, and the method name is
		// two tokens later.
		int startIndex = TokenStreamUtils.firstTokenOfTypeSequence(statement.ownStartTokens(),
				0,
				AbapGlobalTypeResolutionUtils.INSTANCE_METHOD_CALL_SEQUENCE);
		CCSMAssert.isTrue(startIndex != -1, "called with non-matching shallow entity: " + statement);

		String instanceIdentifierName = statement.ownStartTokens().get(startIndex).getText();

		IToken methodNameToken = statement.ownStartTokens().get(startIndex + 2);
		if (instanceIdentifierName.equalsIgnoreCase("SUPER")
				|| instanceIdentifierName.equalsIgnoreCase("ME")) {
			// calls on ME and SUPER are not processed
			return;
		}

		// Type information is looked up in the scope of this statement, so a variable declared
		// elsewhere yields null.
		TypedVariable subjectTypeInfo = typeResolution.getTypeLookup(statement).getTypeInfo(instanceIdentifierName);
		if (subjectTypeInfo == null) {
			// variable not present here
			return;
		}

		// strip REF TO to get the referenced type
		Optional<Type> subjectType = lookupTypeInTypeList(
				AbapGlobalTypeResolutionUtils.stripRefTo(subjectTypeInfo.getTypeName()),
				includedTypes,
				typeLookupEnvironment);

		if (!subjectType.isPresent()) {
			return;
		}

		// The return type is taken from the signature of the method in the resolved subject type.
		Optional<String> returnType = AbapGlobalTypeResolutionUtils.getCalledMethodReturnType(
				methodNameToken.getText(), subjectType.get(), typeLookupEnvironment);

		// the return value is only used if the call does not start the statement
		if (returnType.isPresent() && startIndex != 0) {
			processTypeReference(typeLookupEnvironment, methodNameToken, returnType.get(),
					includeThirdPartyDependencies);
		}

		// The call is re-parsed from its own start so that parameter lists of the statement's
		// other parts are not included.
		Optional<MethodCallInfo> methodCall = AbapMethodCallRecognizer
				.parse(statement.ownStartTokens().subList(startIndex, statement.ownStartTokens().size()));
		Optional<DetailedMethodSignature> signature = AbapGlobalTypeResolutionUtils
				.getCalledMethodSignature(methodNameToken.getText(), subjectType.get(), typeLookupEnvironment);

		processDataDeclarationsInMethodCallParameters(methodNameToken, methodCall, signature, typeLookupEnvironment);
	}

	private void processDataDeclarationsInMethodCallParameters(IToken methodStartToken,
			Optional<MethodCallInfo> methodCall,
			Optional<DetailedMethodSignature> signature,
			ITypeLookupEnvironment typeLookupEnvironment) {
		// Both the parsed call and the signature are needed, because the declared type of an
		// inline variable comes only from the signature.
		if (methodCall.isPresent() && signature.isPresent()) {
			for (Map.Entry<String, String> importingParameter : methodCall.get()
					.getImportingParameters().entrySet()) {
				// Only these two exact spellings are matched. A value the caller receives as
				// importing corresponds to an exporting parameter of the method with the same
				// name. Only resolvable types are recorded, regardless of the third-party flag.
				if (importingParameter.getValue().contains("data (")
						|| importingParameter.getValue().contains("DATA (")) {
					// inline declaration of data
					Optional<Type> importingType = getExportingParameterTypeName(signature.get(),
							importingParameter.getKey())
							.map(type -> AbapGlobalTypeResolutionUtils
									.lookupType(type, typeLookupEnvironment).orElse(null));

					if (importingType.isPresent()) {
						dependencies.add(importingType.get().getName(),
								createLocation(uniformPath, methodStartToken));
					}
				}
			}
		}
	}

	/** Processes calls of interface methods on instances. */
	private void processInstanceInterfaceMethodCall(ShallowEntity statement,
			ITypeLookupEnvironment typeLookupEnvironment,
			List<Type> includedTypes, boolean includeThirdPartyDependencies) {
		int startIndex = TokenStreamUtils.firstTokenOfTypeSequence(statement.ownStartTokens(),
				0,
				AbapGlobalTypeResolutionUtils.INSTANCE_INTERFACE_METHOD_CALL_SEQUENCE);
		CCSMAssert.isTrue(startIndex != -1, "called with non-matching shallow entity: " + statement);

		// Relative to the matched sequence, index 2 holds the interface or type name and index 4
		// the method name.
		IToken targetTypeToken = statement.ownStartTokens().get(startIndex + 2);
		IToken methodToken = statement.ownStartTokens().get(startIndex + 4);

		Optional<Type> subjectType = lookupTypeInTypeList(targetTypeToken.getText(), includedTypes,
				typeLookupEnvironment);
		// An unresolvable target is recorded under its upper-cased name with third-party
		// dependencies on, and processing ends because there is no signature to inspect.
		if (!subjectType.isPresent()) {
			if (includeThirdPartyDependencies) {
				dependencies.add(targetTypeToken.getText().toUpperCase(),
						createLocation(uniformPath, methodToken));
			}
			return;
		}

		Optional<String> returnType = AbapGlobalTypeResolutionUtils.getCalledMethodReturnType(
				methodToken.getText(), subjectType.get(), typeLookupEnvironment);

		// Unlike the static-call pass, the return type is also searched among the included and
		// local types.
		Optional<Type> resolvedReturnType = returnType.map(
				typeName -> lookupTypeInTypeList(typeName, includedTypes, typeLookupEnvironment).orElse(null));

		// The resolved return type is already a known type, so its name is recorded as is.
		if (resolvedReturnType.isPresent() && startIndex != 0) {
			dependencies.add(resolvedReturnType.get().getName(),
					createLocation(uniformPath, methodToken));
		}
	}

	/**
	 * Returns the type name (without REF TO) of the exporting parameter with the
	 * given name, if that parameter exists and its type is known.
	 */
	private static Optional<String> getExportingParameterTypeName(
			DetailedMethodSignature signature,
			String parameterName) {
		// The first parameter that carries an EXPORTING modifier and matches the name
		// case-insensitively decides the result. If its type is the unknown-type marker, the
		// result is empty and later parameters are not checked.
		for (TypedVariable parameter : signature.parameters) {
			if (parameter.getModifiers().stream().anyMatch(modifier -> modifier.getType() == ETokenType.EXPORTING) &&
					parameter.getVariableName().equalsIgnoreCase(parameterName)) {
				if (!parameter.getTypeName().equals("<unknown type>")) {
					return Optional.of(AbapGlobalTypeResolutionUtils.stripRefTo(parameter.getTypeName()));
				} else {
					return Optional.empty();
				}
			}
		}
		return Optional.empty();
	}

	/** Processes references to classes (REF TO XYZ). */
	private void processClassReferences(List<IToken> tokens, ITypeLookupEnvironment typeLookupEnvironment,
			boolean includeThirdPartyDependencies) {
		// The last token of TYPE REF TO x is the referenced type name.
		for (List<IToken> match : REFERENCE_PATTERN.matchAll(tokens)) {
			IToken token = CollectionUtils.getLast(match);
			String targetName = token.getText();
			processTypeReference(typeLookupEnvironment, token, targetName, includeThirdPartyDependencies);
		}
	}
	
	/** Processes all type casts for known classes. */
	private void processTypeCasts(List<IToken> tokens, ITypeLookupEnvironment typeLookupEnvironment,
			boolean includeThirdPartyDependencies) {
		for (List<IToken> match : TYPE_CAST_PATTERN.matchAll(tokens)) {
			// Index 1 is the identifier right after CAST.
			IToken token = match.get(1);
			String targetName = token.getText();
			
			// CAST # has no explicit target type
			if (!targetName.equals("#")) {
				processTypeReference(typeLookupEnvironment, token, targetName, includeThirdPartyDependencies);
			}
		}
	}	

	/** Processes inheritance references */
	private void processInheritance(List<IToken> tokens, ITypeLookupEnvironment typeLookupEnvironment,
			boolean includeThirdPartyDependencies) {
		// Superclasses from INHERITING FROM and implemented interfaces from INTERFACES go through
		// the same class-then-interface resolution.
		for (List<IToken> match : INHERITANCE_PATTERN.matchAll(tokens)) {
			IToken token = CollectionUtils.getLast(match);
			String targetName = token.getText();
			processTypeReference(typeLookupEnvironment, token, targetName, includeThirdPartyDependencies);
		}

		for (List<IToken> match : INTERFACE_PATTERN.matchAll(tokens)) {
			IToken token = CollectionUtils.getLast(match);
			String targetName = token.getText();
			processTypeReference(typeLookupEnvironment, token, targetName, includeThirdPartyDependencies);
		}
	}

	/**
	 * Processes a reference specified as a name and guesses the resolved named
	 * element.
	 */
	private void processTypeReference(ITypeLookupEnvironment typeLookupEnvironment, IToken token, String targetName,
			boolean includeThirdPartyDependencies) {
		// Tries, in order, a global class, a global interface, a local class of this element and a
		// local interface of this element, and records the first known name. For example, a class
		// defined inside this program is found only by the third check. Unresolved names fall back
		// to the upper-cased text, only when third-party dependencies are included.
		UniqueAbapElementName className = new UniqueAbapElementName(targetName, EAbapObjectType.CLAS);
		UniqueAbapElementName interfaceName = new UniqueAbapElementName(targetName, EAbapObjectType.INTF);
		String localTypesPrefix = ownElementName.getUniqueName() + ".";

		TextRegionLocation location = createLocation(uniformPath, token);
		if (typeLookupEnvironment.isKnownType(className.getUniqueName())) {
			dependencies.add(className.getUniqueName(), location);
		} else if (typeLookupEnvironment.isKnownType(interfaceName.getUniqueName())) {
			dependencies.add(interfaceName.getUniqueName(), location);
		} else if (typeLookupEnvironment.isKnownType(localTypesPrefix + className.getUniqueName())) {
			dependencies.add(localTypesPrefix + className.getUniqueName(), location);
		} else if (typeLookupEnvironment.isKnownType(localTypesPrefix + interfaceName.getUniqueName())) {
			dependencies.add(localTypesPrefix + interfaceName.getUniqueName(), location);
		} else if (includeThirdPartyDependencies) {
			dependencies.add(targetName.toUpperCase(), location);
		}
	}

	/** Returns the ABAP name referenced by the given identifier or literal token. */
	private static String getReferencedAbapName(IToken token) {
		String tokenText = token.getText();
		// Literals of at least two characters lose their first and last character and are trimmed,
		// so 'Z_FUNC ' becomes Z_FUNC. Shorter literals are returned unchanged.
		if (token.getType().getTokenClass() == ETokenClass.LITERAL && tokenText.length() >= 2) {
			return tokenText.substring(1, tokenText.length() - 1).trim();
		} else if (token.getType().getTokenClass() == ETokenClass.IDENTIFIER && tokenText.startsWith("@")) {
			// identifiers might be prefixed with @
			return StringUtils.stripPrefix(tokenText, "@").trim();
		} else {
			return tokenText;
		}
	}

	/** Extracts the tokens from the token element info. */
	static private List<IToken> getTokens(TokenElementInfo tokenElementInfo) {
		// Comments are removed before preprocessing, so every pattern above runs on the
		// preprocessed, comment-free stream.
		return new AbapPreprocessor().preprocess(tokenElementInfo.getUniformPath(), getRawTokensWithoutComments(tokenElementInfo));
	}
}
