package eu.galriro.check.cpp.misra;

import eu.galriro.check.CheckTextRegionLocation;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Global extraction phase collecting all the external declarations for C++ files.
 */
public class CppExternDeclarationsExtractorPhase implements
        IGlobalExtractionPhase<CppExternDeclarationsExtractorPhase.ExternDeclaration, CheckTextRegionLocation> {

    /** Pattern matcher group for getting the declared object. */
    private static final int DECLARED_IDENTIFIER_GROUP_INDEX = 2;

    /** Pattern matcher group for getting the reserved modifiers. */
    private static final int RESERVED_MODIFIERS_GROUP_INDEX = 1;

    /** Pattern for finding a variable initial value. */
    private static final TokenPattern VARIABLE_INITIAL_VALUE_PATTERN = new TokenPattern()
            .sequence(ETokenType.EQ).skipTo(ETokenType.SEMICOLON);

    /** Tokens that represent pointers or references in a type declaration. */
    private static final EnumSet<ETokenType> POINTER_CHARACTERS = EnumSet.of(ETokenType.MULT,
            ETokenType.AND, ETokenType.MOD, ETokenType.XOR);

    /** Pattern for array definition with or without a defined size. */
    private static final TokenPattern ARRAY_PATTERN = new TokenPattern().sequence(ETokenType.LBRACK)
            .alternative(ETokenType.RBRACK, new TokenPattern().skipTo(ETokenType.RBRACK));

    /** Pattern for a method declaration. */
    private static final TokenPattern METHOD_DECLARATION_PATTERN = new TokenPattern()
            .repeated(ETokenType.ETokenClass.KEYWORD)
            .group(CppExternDeclarationsExtractorPhase.RESERVED_MODIFIERS_GROUP_INDEX)
            .optional(ETokenType.TEMPLATE).skipNested(ETokenType.LT, ETokenType.GT, true)
            .alternative(new TokenPattern().optional(ETokenType.IDENTIFIER)
                    .sequence(ETokenType.LPAREN, CppExternDeclarationsExtractorPhase.POINTER_CHARACTERS)
                    .sequence(ETokenType.IDENTIFIER)
                    .group(CppExternDeclarationsExtractorPhase.DECLARED_IDENTIFIER_GROUP_INDEX)
                    .sequence(ETokenType.RPAREN), new TokenPattern().optional(ETokenType.IDENTIFIER)
                    .optional(ETokenType.ETokenClass.KEYWORD)
                    .optional(CppExternDeclarationsExtractorPhase.POINTER_CHARACTERS).sequence(ETokenType.IDENTIFIER)
                    .group(CppExternDeclarationsExtractorPhase.DECLARED_IDENTIFIER_GROUP_INDEX)
                    .skipNested(ETokenType.LT, ETokenType.GT, true), new TokenPattern()
                    .optional(ETokenType.IDENTIFIER).sequence(ETokenType.LPAREN).sequence(ETokenType.IDENTIFIER)
                    .group(CppExternDeclarationsExtractorPhase.DECLARED_IDENTIFIER_GROUP_INDEX)
                    .sequence(ETokenType.RPAREN), new TokenPattern().sequence(ETokenType.IDENTIFIER)
                    .group(CppExternDeclarationsExtractorPhase.DECLARED_IDENTIFIER_GROUP_INDEX))
            .skipNested(ETokenType.LPAREN, ETokenType.RPAREN, false).sequence(ETokenType.SEMICOLON);

    /** Pattern for declaration of a variable with reserved pointer type. */
    private static final TokenPattern RESERVED_POINTER_TYPE_IDENTIFIER_DECLARATION_PATTERN = new TokenPattern()
            .repeatedAtLeastOnce(ETokenType.ETokenClass.KEYWORD)
            .group(CppExternDeclarationsExtractorPhase.RESERVED_MODIFIERS_GROUP_INDEX)
            .sequence(CppExternDeclarationsExtractorPhase.POINTER_CHARACTERS)
            .optional(ETokenType.IDENTIFIER, ETokenType.SCOPE).sequence(ETokenType.IDENTIFIER)
            .group(CppExternDeclarationsExtractorPhase.DECLARED_IDENTIFIER_GROUP_INDEX)
            .alternative(ETokenType.SEMICOLON, CppExternDeclarationsExtractorPhase.VARIABLE_INITIAL_VALUE_PATTERN);

    /** Pattern for declaration of a variable with reserved type. */
    private static final TokenPattern RESERVED_NON_POINTER_TYPE_IDENTIFIER_DECLARATION_PATTERN = new TokenPattern()
            .repeatedAtLeastOnce(ETokenType.ETokenClass.KEYWORD)
            .group(CppExternDeclarationsExtractorPhase.RESERVED_MODIFIERS_GROUP_INDEX)
            .optional(ETokenType.IDENTIFIER, ETokenType.SCOPE).sequence(ETokenType.IDENTIFIER)
            .group(CppExternDeclarationsExtractorPhase.DECLARED_IDENTIFIER_GROUP_INDEX)
            .repeated(CppExternDeclarationsExtractorPhase.ARRAY_PATTERN)
            .alternative(ETokenType.SEMICOLON, CppExternDeclarationsExtractorPhase.VARIABLE_INITIAL_VALUE_PATTERN);

    /** Pattern for a struct definition. */
    private static final TokenPattern STRUCTS_DECLARATION_PATTERN = new TokenPattern()
            .repeated(ETokenType.ETokenClass.KEYWORD)
            .group(CppExternDeclarationsExtractorPhase.RESERVED_MODIFIERS_GROUP_INDEX)
            .optional(ETokenType.IDENTIFIER).skipNested(ETokenType.LBRACE, ETokenType.RBRACE, false)
            .sequence(ETokenType.IDENTIFIER)
            .group(CppExternDeclarationsExtractorPhase.DECLARED_IDENTIFIER_GROUP_INDEX)
            .optional(CppExternDeclarationsExtractorPhase.ARRAY_PATTERN)
            .alternative(ETokenType.SEMICOLON, CppExternDeclarationsExtractorPhase.VARIABLE_INITIAL_VALUE_PATTERN);

    /** Pattern for declaration of variables with user defined type. */
    private static final TokenPattern USER_DEFINED_TYPE_IDENTIFIER_DECLARATION_PATTERN = new TokenPattern()
            .repeated(ETokenType.ETokenClass.KEYWORD)
            .group(CppExternDeclarationsExtractorPhase.RESERVED_MODIFIERS_GROUP_INDEX)
            .optional(ETokenType.IDENTIFIER, ETokenType.SCOPE).sequence(ETokenType.IDENTIFIER)
            .skipNested(ETokenType.LT, ETokenType.GT, true).optional(CppExternDeclarationsExtractorPhase.POINTER_CHARACTERS)
            .optional(ETokenType.IDENTIFIER, ETokenType.SCOPE)
            .sequence(ETokenType.IDENTIFIER).group(CppExternDeclarationsExtractorPhase.DECLARED_IDENTIFIER_GROUP_INDEX)
            .repeated(CppExternDeclarationsExtractorPhase.ARRAY_PATTERN)
            .skipNested(ETokenType.LBRACE, ETokenType.RBRACE, true)
            .alternative(ETokenType.SEMICOLON, CppExternDeclarationsExtractorPhase.VARIABLE_INITIAL_VALUE_PATTERN);

    /**
     * Extracts the external declarations from the current file. For each declaration that includes
     * reserved keywords, the method validates if the declaration is static or reserved. Otherwise,
     * if the declaration is extern the uniform path is included in the extracted value
     */
    @Override
    public List<ExternDeclaration> extract(ITokenElementContext fileContext) throws CheckException {
        // Each pattern below scans the whole filtered, preprocessed token stream on its own, and
        // the results are appended in this order. The boolean passed with each pattern is true
        // only for the two reserved-type patterns, whose keyword group is matched at least once.
        List<ExternDeclaration> externDeclarations = new ArrayList<>();
        // Names of top-level declarations decide, in isExternDeclaration, whether a match without
        // an extern keyword still counts.
        Set<String> topLevelDeclaredIdentifiers = extractTopLevelDeclaredIdentifiers(fileContext);
        List<IToken> tokens = fileContext.getTokens(ECodeViewOption.FILTERED_PREPROCESSED);
        String uniformPath = fileContext.getUniformPath();
        ShallowEntity rootEntity = fileContext.getRootEntity(ECodeViewOption.FILTERED_PREPROCESSED);
        // Only namespace modules are kept, so that a declaration's line can later be mapped to its
        // enclosing namespace names.
        List<ShallowEntity> namespaceEntities = ShallowEntityTraversalUtils.selectEntities(rootEntity.getChildren(),
                entity -> entity.getType() == EShallowEntityType.MODULE && "namespace".equals(entity.getSubtype()));

        externDeclarations.addAll(extractDeclarationForPattern(
                CppExternDeclarationsExtractorPhase.RESERVED_POINTER_TYPE_IDENTIFIER_DECLARATION_PATTERN, tokens,
                topLevelDeclaredIdentifiers, namespaceEntities, uniformPath, true));

        externDeclarations.addAll(extractDeclarationForPattern(
                CppExternDeclarationsExtractorPhase.METHOD_DECLARATION_PATTERN, tokens, topLevelDeclaredIdentifiers,
                namespaceEntities, uniformPath, false));

        externDeclarations.addAll(extractDeclarationForPattern(
                CppExternDeclarationsExtractorPhase.RESERVED_NON_POINTER_TYPE_IDENTIFIER_DECLARATION_PATTERN, tokens,
                topLevelDeclaredIdentifiers, namespaceEntities, uniformPath, true));

        externDeclarations.addAll(extractDeclarationForPattern(
                CppExternDeclarationsExtractorPhase.STRUCTS_DECLARATION_PATTERN, tokens, topLevelDeclaredIdentifiers,
                namespaceEntities, uniformPath, false));

        externDeclarations.addAll(extractDeclarationForPattern(
                CppExternDeclarationsExtractorPhase.USER_DEFINED_TYPE_IDENTIFIER_DECLARATION_PATTERN, tokens,
                topLevelDeclaredIdentifiers, namespaceEntities, uniformPath, false));

        return externDeclarations;
    }

    /**
     * Method extracts the different extern declarations for the given pattern.
     *
     * @param pattern
     *            Pattern to match the external declarations
     * @param tokens
     *            List of tokens to examine
     * @param topLevelDeclaredIdentifiers
     *            List of identifiers that are declared in the top level of the entity
     * @param namespaceEntities
     *            List of the declared namespaces. It is necessary to determine if the declared value
     *            is inside a namespace.
     * @param uniformPath
     *            Uniform path of the current file
     * @param reservedTypesAlwaysExistInDeclaration
     *            Boolean indicating if reserved keywords always exist in a match. This param is use
     *            to determine when to add an extra keyword to the reserved keywords list. The last
     *            keyword is under some patterns not matched because is matched as a reserved type
     *            in another index. The parameter `reservedTypesAlwaysExistInDeclaration` indicates
     *            that this index must be added.
     * @return List of extern declarations
     */
    private List<ExternDeclaration> extractDeclarationForPattern(TokenPattern pattern, List<IToken> tokens,
            Set<String> topLevelDeclaredIdentifiers, List<ShallowEntity> namespaceEntities, String uniformPath,
            boolean reservedTypesAlwaysExistInDeclaration) {

        List<ExternDeclaration> externDeclarations = new ArrayList<>();
        // Indices handed to this function must be positions in the same token list that the
        // patterns are matched against.
        Function<Integer, String> keywordNameSupplier = index -> tokens.get(index).getText();

        for (TokenPatternMatch tokenPatternMatch : pattern.findNonOverlappingMatches(tokens)) {

            // For a top-level identifier, a match is kept when it has no keywords, has extern, or
            // has neither const nor static. Otherwise it is kept only when extern is present.
            String matchedIdentifier = tokenPatternMatch.groupString(CppExternDeclarationsExtractorPhase.DECLARED_IDENTIFIER_GROUP_INDEX);

            if (!isExternDeclaration(tokenPatternMatch, topLevelDeclaredIdentifiers, reservedTypesAlwaysExistInDeclaration,
                    keywordNameSupplier)) {
                continue;
            }

            // The token line number is shifted by one, the same shift used for the location below,
            // before comparing it with namespace start and end lines.
            int line = tokenPatternMatch.groupTokens(CppExternDeclarationsExtractorPhase.DECLARED_IDENTIFIER_GROUP_INDEX).get(0)
                    .getLineNumber() + 1;
            String namespacePrefix = determineNamespacePrefix(namespaceEntities, line);

            IToken startToken = tokenPatternMatch.groupTokens(CppExternDeclarationsExtractorPhase.DECLARED_IDENTIFIER_GROUP_INDEX).get(0);
            // The last token of the identifier group marks the end, so a group of several tokens
            // still yields one region covering all of them.
            IToken endToken = CollectionUtils.getLast(tokenPatternMatch.groupTokens(CppExternDeclarationsExtractorPhase.DECLARED_IDENTIFIER_GROUP_INDEX));
            CheckTextRegionLocation location = new CheckTextRegionLocation(uniformPath, startToken.getOffset(),
                    endToken.getEndOffset(), startToken.getLineNumber() + 1, endToken.getLineNumber() + 1);

            // The stored value carries the namespace prefix, so x declared inside namespace a and
            // then b becomes "a::b::x".
            externDeclarations.add(createValue(uniformPath, namespacePrefix + matchedIdentifier, location));

        }

        return externDeclarations;
    }

    /**
     * Determine the namespaces in which the current entity is enclosed and create the namespace
     * prefix for the given line number.
     *
     * @param namespaceEntities
     *            List of the namespace entities
     * @param line
     *            The line that the current entity starts
     * @return A string following the format: namespaceName::<br>
     *         <br>
     *         If the entity is declared under multiple namespaces, the names are concatenated in
     *         nested order(starting from the outmost). For example, if the entity is declared in the
     *         namespace a and in the namespace b, and namespace b is declared in a, then the result
     *         is: a::b::
     */
    private static String determineNamespacePrefix(List<ShallowEntity> namespaceEntities, int line) {
        // With no enclosing namespace the prefix stays empty, and the plain identifier is used.
        String namespacePrefix = "";
        for (ShallowEntity entity : namespaceEntities) {
            // Relies on the namespaces being ordered by start line. Once a namespace starts after
            // the line, no later one can enclose it.
            if (entity.getStartLine() > line) {
                break;
            }
            // The end comparison is inclusive, so a line equal to a namespace's end line gets its
            // prefix. For a on lines 1-20 and b on lines 3-10, line 5 yields "a::b::".
            if (line <= entity.getEndLine()) {
                namespacePrefix += entity.getName() + "::";
            }
        }

        return namespacePrefix;
    }

    /**
     * Method seeks the top level declared identifiers. This is necessary because there are declared
     * identifiers with reserved types that are not including any keywords and should not be
     * treated as external declarations.
     *
     * @param fileContext
     *            The current file context
     * @return A set of the identifiers that are declared outside a method, struct, and other
     *         modules. Example: function declarations, function pointer declaration, extern C block
     *         and global variables.
     * @throws CheckException
     */
    private static Set<String> extractTopLevelDeclaredIdentifiers(ITokenElementContext fileContext)
            throws CheckException {
        ShallowEntity rootEntity = fileContext.getRootEntity(ECodeViewOption.FILTERED_PREPROCESSED);
        // Function declarations, function pointer declarations and attributes directly under the
        // given entity are collected.
        String topLevelEntitiesXpath = "./" + EShallowEntityType.METHOD + "[subtype('function declaration')|"
                + "subtype('function pointer declaration')]|" + "./ATTRIBUTE";
        List<ShallowEntity> topLevelDeclaredEntities = CheckImplementationBase.select(rootEntity,
                topLevelEntitiesXpath);

        // Declarations inside extern C blocks sit one level deeper, so the same relative selection
        // is repeated on each block.
        List<ShallowEntity> externCBlockEntities = CheckImplementationBase.select(rootEntity, "/META[subtype('extern C block')]");
        for (ShallowEntity entity : externCBlockEntities) {
            topLevelDeclaredEntities.addAll(CheckImplementationBase.select(entity, topLevelEntitiesXpath));
        }

        // Only names are kept, so the same name declared twice counts once.
        return CollectionUtils.mapToSet(topLevelDeclaredEntities, ShallowEntity::getName);
    }

    /**
     * Method validates if the declaration is extern declaration. To determine externals, the method
     * takes into account if the prefix matches a pattern that includes reserved keywords and if
     * this match is among the top level identifiers. If the match has a reserved keyword, is top
     * level and is declared as a constant(constant or static constant), then is an internal
     * declaration and is not added. If there are no reserved keywords, the prefix is a top level
     * identifier and has an extern keyword, then it is added.
     *
     * @param tokenPatternMatch
     *            The pattern match
     * @param topLevelDeclaredIdentifiers
     *            The declared top level identifiers
     * @param reservedTypesAlwaysExistInDeclaration
     *            Boolean indicating if reserved keywords always exist in a match. This param is use
     *            to determine when to add an extra keyword to the reserved keywords list. The last
     *            keyword is under some patterns not matched because is matched as a reserved type
     *            in another index. The parameter `reservedTypesAlwaysExistInDeclaration` indicates
     *            that this index must be added.
     * @param keywordNameSupplier
     *            Function to retrieve from the index of the token, the token as a string
     * @return True if the declaration should be added as an extern declaration
     */
    private static boolean isExternDeclaration(TokenPatternMatch tokenPatternMatch, Set<String> topLevelDeclaredIdentifiers,
            boolean reservedTypesAlwaysExistInDeclaration, Function<Integer, String> keywordNameSupplier) {
        // The keyword texts are compared below against enum constant names in lower case, e.g.
        // EXTERN becomes "extern", which must equal the source spelling.
        Set<String> keywords = new HashSet<>(tokenPatternMatch.groupTexts(CppExternDeclarationsExtractorPhase.RESERVED_MODIFIERS_GROUP_INDEX));
        if (reservedTypesAlwaysExistInDeclaration && !keywords.isEmpty()) {
            // The token just before the first matched keyword is also treated as a keyword for the
            // reserved-type patterns. Index 0 gives -1, which is skipped.
            int firstKeywordTokenIndex = tokenPatternMatch.groupIndices(CppExternDeclarationsExtractorPhase.RESERVED_MODIFIERS_GROUP_INDEX)
                    .get(0) - 1;
            if (firstKeywordTokenIndex >= 0) {
                keywords.add(keywordNameSupplier.apply(firstKeywordTokenIndex));
            }
        }

        String matchedIdentifier = tokenPatternMatch.groupString(CppExternDeclarationsExtractorPhase.DECLARED_IDENTIFIER_GROUP_INDEX);
        // A top-level name with const or static, and without extern, is treated as internal and
        // dropped. For example, static const int x; is not reported.
        if (topLevelDeclaredIdentifiers.contains(matchedIdentifier)) {
            return keywords.isEmpty() || keywords.contains(ETokenType.EXTERN.toString().toLowerCase())
                    || (!(keywords.contains(ETokenType.CONST.toString().toLowerCase())
                            || keywords.contains(ETokenType.STATIC.toString().toLowerCase())));
        } else {
            // A name not declared at top level counts only when extern appears among its keywords.
            return keywords.contains(ETokenType.EXTERN.toString().toLowerCase());
        }
    }

    @Override
    public Set<ELanguage> getLanguages() {
        return Collections.singleton(ELanguage.CPP);
    }

    @Override
    public ExternDeclaration createValue(String uniformPath, String value, CheckTextRegionLocation additionalInformation) {
        return new ExternDeclaration(uniformPath, value, additionalInformation);
    }

    /**
     * Returns true, since the correspondence between the identifier and the uniform path is
     * needed to differentiate the same name for different identifiers in different files, like
     * structs or static global variables.
     */
    @Override
    public boolean needsAccessUniformPathByValue() {
        return true;
    }

    /** Represents an external declaration. */
    public static class ExternDeclaration implements IExtractedValue<CheckTextRegionLocation> {

        /**
         * The uniform path is kept with the value so equal names from different files, such as
         * structs or static globals, can be told apart.
         */
        private final String uniformPath;
        private final String declaredObjectName;
        private final CheckTextRegionLocation location;

        /**
         * Instances are created only through createValue of the enclosing phase.
         */
        private ExternDeclaration(String uniformPath, String declaredObjectName, CheckTextRegionLocation location) {
            this.uniformPath = uniformPath;
            this.declaredObjectName = declaredObjectName;
            this.location = location;
        }

        @Override
        public String getUniformPath() {
            return uniformPath;
        }

        @Override
        public String getValue() {
            return declaredObjectName;
        }

        @Override
        public CheckTextRegionLocation getAdditionalInformation() {
            return location;
        }

        public int getStartOffset() {
            // These offsets come straight from the location built from the identifier group's
            // first and last tokens.
            return location.rawStartOffset;
        }

        public int getEndOffset() {
            return location.rawEndOffset;
        }
    }
}
