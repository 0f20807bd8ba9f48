package eu.galriro.check.cpp.misra;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.CppLanguageFeatureParser;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

/**
 * Reports C declarations that omit the type and thus rely on implicit int.
 */
@Check(name = "Avoid usage of implicit int", description = "In C type declarations, it it possible to omit the type "
        + "(implicit type is `int` then). To improve readability, this implicit typing should be avoided.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = {
                ELanguage.CPP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE,
                        ECheckParameter.TYPE_RESOLUTION })
@CheckRuleset(ruleId = "8.1", ruleset = ERuleset.MISRA)
public class TypesShallBeExplicitlySpecifiedCheck extends CheckImplementationBase {

    /** Group index for capturing the return type of a typedef declared function. */
    private static final int TYPEDEF_RETURN_TYPE_GROUP = 0;

    /** Group index for capturing the parameter list of a typedef declared function */
    private static final int TYPEDEF_PARAMETERS_GROUP = 1;

    /** Pattern to extract the return type and parameter types from typedef statements. */
    private static final TokenPattern TYPEDEF_PATTERN = new TokenPattern()
            .skipNested(ETokenType.TYPEDEF, ETokenType.LPAREN, false).group(TYPEDEF_RETURN_TYPE_GROUP)
            .sequence(ETokenType.MULT, ETokenType.IDENTIFIER, ETokenType.RPAREN)
            .skipNested(ETokenType.LPAREN, ETokenType.RPAREN, false).group(TYPEDEF_PARAMETERS_GROUP);

    /** Group index for capturing the variable name in simple assignment statements */
    private static final int VARIABLE_NAME_GROUP = 0;

    /**
     * Pattern for detecting simple assignment (i.e. identifier = ) statements without any type
     * declarations.
     */
    private static final TokenPattern SIMPLE_ASSIGNMENT_PATTERN = new TokenPattern().beginningOfStream()
            .repeated(CppLanguageFeatureParser.PRIMITIVE_TYPE_TOKENS).sequence(ETokenType.IDENTIFIER)
            .group(VARIABLE_NAME_GROUP).sequence(ETokenType.EQ);

    @Override
    public void execute() throws CheckException {
        // The implicit int rule concerns C only, so C++ files produce no findings.
        if (isCpp()) { // only relevant for C code.
            return;
        }

        // Each step selects its own entity kind, and findings from all steps go to the same file.
        checkAttributes();
        checkConstructors();
        checkFunctionDeclarations();
        checkTypdefs();
        checkSimpleStatements();
    }

    @Override
    protected ECodeViewOption getCodeViewOption() {
        return ECodeViewOption.FILTERED_PREPROCESSED;
    }

    /** Check for type specification within statements. */
    private void checkSimpleStatements() throws CheckException {
        List<ShallowEntity> statementEntities = this.select(
                createSelectionPattern(EShallowEntityType.STATEMENT, "simple statement"));
        for (ShallowEntity entity : statementEntities) {
            ScopedTypeLookup typeLookup = context.getTypeResolution(getCodeViewOption()).getTypeLookup(entity);
            // The pattern is anchored at the stream start: optional primitive type keywords, an
            // identifier, then '='. For example, x = 5; captures x.
            TokenPatternMatch match = TypesShallBeExplicitlySpecifiedCheck.SIMPLE_ASSIGNMENT_PATTERN
                    .findFirstMatch(entity.ownStartTokens());
            if (match == null || !match.hasGroup(TypesShallBeExplicitlySpecifiedCheck.VARIABLE_NAME_GROUP)) {
                continue;
            }
            TypedVariable typedVariable = typeLookup
                    .getTypeInfo(match.groupString(TypesShallBeExplicitlySpecifiedCheck.VARIABLE_NAME_GROUP));
            // An assigned name with no type known in its scope is taken as a declaration relying
            // on implicit int.
            if (typedVariable == null) {
                this.createFinding("Type specification missing: Missing declaration type for `" + entity.getName()
                        + "`", entity);
            }
        }
    }

    /**
     * Check all typedefs for explicit type specification. This only applies to references to
     * functions types. Checking structs or builtin types does not make sense, since those could be
     * refactored later on to using classes / different builtin types.
     */
    private void checkTypdefs() throws CheckException {
        List<ShallowEntity> typeEntities = this
                .select(createSelectionPattern(EShallowEntityType.TYPE, new String[] { "typedef" }));
        for (ShallowEntity entity : typeEntities) {
            TokenPatternMatch match = TYPEDEF_PATTERN.findFirstMatch(entity.ownStartTokens());

            // The parameters are checked only when the return type produced no finding, so a
            // typedef gets at most one finding.
            if (!checkTypedefReturnType(entity, match)) {
                checkTypedefParameters(entity, match);
            }

        }
    }

    /** Check parameter types in typedef declarations. */
    private void checkTypedefParameters(ShallowEntity entity, TokenPatternMatch match) throws CheckException {
        if (match == null || !match.hasGroup(TypesShallBeExplicitlySpecifiedCheck.TYPEDEF_PARAMETERS_GROUP)) {
            return;
        }

        List<IToken> typeTokens = match.groupTokens(TypesShallBeExplicitlySpecifiedCheck.TYPEDEF_PARAMETERS_GROUP);
        // The group includes the surrounding parentheses. For typedef int (*f)(char c), only char
        // c is left to split into parameters.
        typeTokens = TokenStreamUtils.removeAtFront(typeTokens, ETokenType.LPAREN);
        typeTokens = TokenStreamUtils.removeAtEnd(typeTokens, ETokenType.RPAREN);
        checkParameterTypes(entity, LanguageFeatureParser.CPP.splitVariableTokens(typeTokens));
    }

    /** Check if the return type of a typedef declared function exists */
    private boolean checkTypedefReturnType(ShallowEntity entity, TokenPatternMatch match) throws CheckException {
        if (match != null && match.hasGroup(TypesShallBeExplicitlySpecifiedCheck.TYPEDEF_RETURN_TYPE_GROUP)) {
            List<IToken> typeTokens = match.groupTokens(TypesShallBeExplicitlySpecifiedCheck.TYPEDEF_RETURN_TYPE_GROUP);
            // For typedef int (*f)(...), the group is "typedef int (" and "int" remains. For
            // typedef (*f)(...), nothing remains, and that is reported.
            typeTokens = TokenStreamUtils.removeAtFront(typeTokens, ETokenType.TYPEDEF);
            typeTokens = TokenStreamUtils.removeAtEnd(typeTokens, ETokenType.LPAREN);
            if (typeTokens.isEmpty()) {
                this.createFinding(
                        "Type specification missing: Missing return type for typedef `" + entity.getName() + "`",
                        entity);
                return true;
            }
        }
        return false;
    }

    /** Check all function declarations for explicit type specification. */
    private void checkFunctionDeclarations() throws CheckException {
        List<ShallowEntity> methodDeclarationEntities = this
                .select(createSelectionPattern(EShallowEntityType.METHOD, "function declaration"));
        for (ShallowEntity entity : methodDeclarationEntities) {
            List<List<IToken>> parameterTokens = LanguageFeatureParser.CPP.getSplitParameterTokens(entity);
            checkParameterTypes(entity, parameterTokens);
        }
    }

    /** Checks all parameter types and reports a finding if a parameterType is missing */
    private void checkParameterTypes(ShallowEntity entity, List<List<IToken>> parameterTokens) throws CheckException {
        for (List<IToken> parameter : parameterTokens) {
            // Single tokens and parameters not ending in a name are skipped, since there is no
            // separate type and name to compare.
            if (parameter.size() > 1
                    && TokenStreamUtils.endsWith(parameter, ETokenType.IDENTIFIER)) { // only parameters ending with a name
                if (!isVoidOrEllipsis(parameter)) { // detect special case "foo(void)" or "foo(...)"
                    if (checkType(parameter, "Type specification missing: Missing parameter type for `"
                            + entity.getName() + "`", entity)) {
                        // Stops at the first missing parameter type, so each declaration gets at
                        // most one parameter finding.
                        break;
                    }
                }
            }
        }
    }

    /** Check all constructor declarations and reports a finding if they are not C++ methods. */
    private void checkConstructors() throws CheckException {
        List<ShallowEntity> constructorDeclarationEntities = this
                .select(createSelectionPattern(EShallowEntityType.METHOD, "constructor declaration", "constructor"));
        for (ShallowEntity entity : constructorDeclarationEntities) {
            // In C, what the parser calls a constructor declaration is a function with no return
            // type, so anything that is not a C++ method is reported.
            if (!CppLanguageFeatureParser.isCppMethod(entity)) { // class constructors can never have a return type
                this.createFinding(
                        "Type specification missing: Missing return type for `" + entity.getName() + "`",
                        entity);
            }
        }
    }

    /** Check all attributes in the current file for explicit type specification. */
    private void checkAttributes() throws CheckException {
        List<ShallowEntity> attributeEntities = this
                .select(createSelectionPattern(EShallowEntityType.ATTRIBUTE, "global variable", "attribute"));
        for (ShallowEntity entity : attributeEntities) {
            // The initializer is removed first so that tokens on the right-hand side are not taken
            // for a type.
            List<IToken> tokens = removeAssignmentRHS(entity);
            // In struct s { ... } v;, the type of v lives in the preceding struct entity, so v is
            // not checked by itself.
            if (isAfterStruct(entity)) {
                continue;
            }
            checkType(tokens,
                    "Type specification missing: Missing declaration type for `" + entity.getName() + "`", entity);
        }
    }

    /** Checks whether the entity directly follows a struct entity. */
    private static boolean isAfterStruct(ShallowEntity entity) {
        ShallowEntity previousEntity = ShallowEntityTraversalUtils.getPreviousEntity(entity);
        if (previousEntity == null) {
            return false;
        }
        // Only the struct subtype is considered. Other preceding entities do not exempt the
        // declaration.
        return previousEntity.getSubtype().equals("struct");
    }

    /** Returns the own start tokens of the entity without the part from the first '=' on. */
    private static List<IToken> removeAssignmentRHS(ShallowEntity entity) {
        List<IToken> tokens = entity.ownStartTokens();
        // Only the first '=' is used, so x = y = 3 keeps just x.
        int equalsOffset = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.EQ);
        if (equalsOffset != -1) {
            tokens = tokens.subList(0, equalsOffset);
        }
        return tokens;
    }

    /**
     * Generates a finding if the given tokens contain no type specification. The tokens provided
     * from this method should include the variable name but exclude the RHS expression.
     * 
     * @return Returns whether a finding was generated or not.
     */
    private boolean checkType(List<IToken> typeTokens, String message, ShallowEntity entity) throws CheckException {
        // A null type means the tokens hold no type, only modifiers and a name. For example,
        // static x yields a finding.
        String type = LanguageFeatureParser.CPP.getModifiersAndTypeFromTokens(typeTokens).getSecond();
        if (type == null) {
            this.createFinding(message, entity);
            return true;
        }
        return false;
    }

    /**
     * Check for special parameter types "void" and "..." and exclude these parameters from this
     * check.
     */
    private static boolean isVoidOrEllipsis(List<IToken> parameter) {
        // Only a lone void or ... token qualifies. Any parameter with more tokens returns false.
        if (parameter.size() == 1) {
            ETokenType type = parameter.get(0).getType();
            return type == ETokenType.VOID || type == ETokenType.ELLIPSIS;
        }
        return false;
    }
}
