/*
 * Turns one preprocessed ABAP element into TypeIndex entries. The element's own type is named from
 * its uniform path and is filled in when the file holds a class or interface definition of the
 * same name. Other definitions become local types prefixed with the element's name, and function
 * modules become types named by createUniqueFunctionIdentifier. createType builds each type's
 * super types, methods with parameters and attributes from the definition's statements.
 */
package org.solmerio.engine.index.dependencies.abap;

import eu.galriro.check.framework.preprocessor.abap.AbapPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.abap.AbapTypeInfoExtractor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.index.dependencies.ITypeExtractor;
import org.solmerio.engine.index.dependencies.type.AttributeDefinition;
import org.solmerio.engine.index.dependencies.type.DetailedMethodSignature;
import org.solmerio.engine.index.dependencies.type.MethodSignature;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Extracts the types of an ABAP element (named after its path, e.g. <code>CLAS/ZCL_FOO</code>) with the methods,
 * attributes and super types of its definition, its local classes and interfaces (named
 * <code>CLAS/ZCL_FOO.CLAS/LCL_BAR</code>) and the function modules it defines.
 */
public class AbapTypeExtractor implements ITypeExtractor {

	/** The statements declaring methods. */
	private static final Set<String> METHOD_DECLARATIONS = Set.of("methods", "class-methods");

	/** The statements declaring attributes. */
	private static final Set<String> ATTRIBUTE_DECLARATIONS = Set.of("data", "class-data", "constants");

	/** Extracts the declared parameters and attributes. */
	private final AbapTypeInfoExtractor typeInfoExtractor = new AbapTypeInfoExtractor();

	/** Returns the type name under which the function module of the given name is known. */
	public static String createUniqueFunctionIdentifier(String functionName) {
		// Upper-casing makes names that differ only in case map to the same type name.
		return new UniqueAbapElementName(functionName.toUpperCase(), EAbapObjectType.FMOD).getUniqueName();
	}

	/** {@inheritDoc} */
	@Override
	public List<Type> extractTypes(TokenElementInfo tokenElementInfo) {
		UniqueAbapElementName ownName = AbapUtils.createElementNameFromPath(tokenElementInfo.getUniformPath());
		// Comments are dropped before the ABAP preprocessor runs, so the shallow parser sees only
		// code tokens.
		List<IToken> tokens = new AbapPreprocessor().preprocess(tokenElementInfo.getUniformPath(),
				tokenElementInfo.getRawTokens().stream()
						.filter(token -> token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT).toList());
		List<Type> types = new ArrayList<>();
		// Starts as an empty type so that the element keeps its name when no matching definition
		// exists or parsing fails.
		Type ownType = new Type(ownName.getUniqueName(), new ArrayList<AttributeDefinition>(), List.of(), List.of());
		try {
			for (ShallowEntity entity : ShallowParserFactory.createParser(ELanguage.ABAP).parseTopLevel(tokens)) {
				// Function modules are only named; they get no methods or attributes.
				if ("function".equals(entity.getSubtype())) {
					types.add(new Type(createUniqueFunctionIdentifier(entity.getName())));
				} else if (entity.getType() == EShallowEntityType.TYPE && isDefinition(entity)) {
					// Any definition whose subtype is not "class" counts as an interface.
					EAbapObjectType objectType = "class".equals(entity.getSubtype()) ? EAbapObjectType.CLAS
							: EAbapObjectType.INTF;
					UniqueAbapElementName name = new UniqueAbapElementName(entity.getName().toUpperCase(), objectType);
					// A definition named like the element replaces the default own type. Any other
					// definition becomes a local type, e.g. local class lcl_bar in element
					// CLAS/ZCL_FOO is keyed under the element name, a dot and its own unique name.
					if (name.equals(ownName)) {
						ownType = createType(ownName.getUniqueName(), entity);
					} else {
						types.add(createType(ownName.getUniqueName() + "." + name.getUniqueName(), entity));
					}
				}
			}
		} catch (ShallowParserException e) {
			// the element is still known by its name
		}
		// The own type is always first, ahead of local types and function modules.
		types.add(0, ownType);
		return types;
	}

	/** Whether the class or interface entity is a definition (and not an implementation). */
	private static boolean isDefinition(ShallowEntity entity) {
		// Interfaces count as definitions; a class counts only if its start tokens contain
		// DEFINITION, so CLASS ... IMPLEMENTATION blocks are skipped.
		return "interface".equals(entity.getSubtype()) || entity.ownStartTokens().stream()
				.anyMatch(token -> token.getText().equalsIgnoreCase("definition"));
	}

	/** Creates the type of the given name from the class or interface definition. */
	private Type createType(String name, ShallowEntity definition) {
		List<String> superTypes = new ArrayList<>();
		List<IToken> head = definition.ownStartTokens();
		// Looks for the pattern INHERITING FROM name, so scanning starts at index 2. E.g. CLASS
		// zcl_a DEFINITION INHERITING FROM zcl_b adds the CLAS name of ZCL_B.
		for (int i = 2; i < head.size(); i++) {
			if (head.get(i).getType() == ETokenType.IDENTIFIER && head.get(i - 1).getType() == ETokenType.FROM
					&& head.get(i - 2).getType() == ETokenType.INHERITING) {
				superTypes.add(new UniqueAbapElementName(head.get(i).getText().toUpperCase(), EAbapObjectType.CLAS)
						.getUniqueName());
			}
		}
		List<AttributeDefinition> attributes = new ArrayList<>();
		List<MethodSignature> methods = new ArrayList<>();
		for (ShallowEntity statement : definition.getChildren()) {
			List<IToken> statementTokens = statement.ownStartTokens();
			// The method name is the token after METHODS or CLASS-METHODS. Its parameters come
			// from the type info extractor, and their modifiers later yield the RETURNING type.
			if (METHOD_DECLARATIONS.contains(statement.getSubtype()) && statementTokens.size() > 1) {
				methods.add(new DetailedMethodSignature(statementTokens.get(1).getText(),
						typeInfoExtractor.extract(statement)));
			} else if (ATTRIBUTE_DECLARATIONS.contains(statement.getSubtype())) {
				// Each declared variable becomes an attribute with its name and declared type.
				typeInfoExtractor.extract(statement).forEach(variable -> attributes
						.add(new AttributeDefinition(variable.getVariableName(), variable.getTypeName())));
			} else if (statementTokens.get(0).getType() == ETokenType.INTERFACES && statementTokens.size() > 1) {
				superTypes.add(new UniqueAbapElementName(statementTokens.get(1).getText().toUpperCase(),
						EAbapObjectType.INTF).getUniqueName());
			}
		}
		return new Type(name, attributes, superTypes, methods);
	}
}
