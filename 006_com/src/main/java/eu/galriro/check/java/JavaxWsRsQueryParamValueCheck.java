/*
 * Flags methods whose QueryParam annotation has a string argument that does not fully match a
 * configurable regular expression. The expression is compiled once in initialize, and the whole
 * check runs only when a top-level import names the annotation. For each selected method, the
 * method's own start tokens are scanned for QueryParam annotations, and the indices of the string
 * literals inside their parentheses are collected. Each literal, with its double quotes removed,
 * is then tested against the compiled pattern.
 */
package eu.galriro.check.java;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * We check that the the provided values of "javax.ws.rs.QueryParam" adhere to
 * the given expression.
 * 
 */
@Check(name = JavaxWsRsQueryParamValueCheck.CHECK_NAME, groupName = "Bad practice", description = JavaxWsRsQueryParamValueCheck.DESCRIPTION, defaultEnablement = EFindingEnablement.YELLOW, languages = {
		ELanguage.JAVA }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class JavaxWsRsQueryParamValueCheck extends EntityCheckBase {
    /** Name of this check */
    protected static final String CHECK_NAME = "Avoid special characters in 'javax.ws.rs.QueryParam' annotation parameters";

    /** Description of this check's finding. */
    protected static final String FINDING_MESSAGE = "Avoid special characters in 'javax.ws.rs.QueryParam' annotation parameters";

    /** Description of this check. */
    protected static final String DESCRIPTION = "Parameters that have special characters in 'javax.ws.rs.QueryParam' may "
            + "not be encoded correctly and may cause errors due to url encoding of e.g., proxy servers.";
    /** Simple name of annotation in Java,Kotlin codes */
    private static final String ANNOTATION_SIMPLE_NAME = "QueryParam";
    /** Qualified name of annotation in Java, Kotlin codes */
    private static final String ANNOTATION_QUALIFIED_NAME = "javax.ws.rs.QueryParam";

    // With the default, a value must be empty or made only of ASCII letters and hyphens: "user-id"
    // passes, while "user_id" and "page size" fail.
    @CheckOption(name = "javax.ws.rs.QueryParam annotation parameters: Patterns", description = "Regular expression that checks annotation parameters.")
    private String expression = "(^$)|([a-zA-Z\\-]+)";

    // Stays null until initialize runs, so initialize must come before any validation.
    private Pattern expressionPattern;

    @Override
    public void initialize() throws CheckException {
        super.initialize();

        // An invalid option value makes compile throw here, before any entity is processed.
        expressionPattern = Pattern.compile(expression);
    }

    @Override
    protected String getXPathSelectionString() {
        // Picks METHOD entities of subtype "method", so constructors are not examined.
        return "//METHOD[subtype('method')]";
    }

    @Override
    protected void processEntity(ShallowEntity entity) throws CheckException {
        // Only the method's own start tokens are used, so annotations on the header and its
        // parameters are seen, but nothing in the body is.
        List<IToken> tokens = entity.ownStartTokens();
        List<Integer> parameterIndicies = getAnnotationParameterIndicies(tokens);

        validateParamerers(entity, tokens, parameterIndicies);
    }

    @Override
    public void execute() throws CheckException {
        // Skips the whole file when no matching import is found, so no findings are made there.
        if (hasJavaxWsRsQueryParamImport()) {
            super.execute();
        }
    }

    /**
     * Return true if and only if a file in the source code imports
     * "javax.ws.rs.QueryParam".
     */
    private boolean hasJavaxWsRsQueryParamImport() throws CheckException {
        for (ShallowEntity topLevelEntity : context.getRootEntity(getCodeViewOption()).getChildren()) {
            // Uses startsWith, so any import whose name begins with the qualified name counts as a
            // match.
            if (topLevelEntity.getType() == EShallowEntityType.META && topLevelEntity.getSubtype().equals("import")
                    && topLevelEntity.getName().startsWith(JavaxWsRsQueryParamValueCheck.ANNOTATION_QUALIFIED_NAME)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get a list of the indicies of tokens that correspond to a
     * "javax.ws.rs.QueryParam" annotation's arguments.
     */
    private static List<Integer> getAnnotationParameterIndicies(List<IToken> tokens) throws AssertionError {
        List<Integer> atOperatorIndicies = TokenStreamUtils.findAll(tokens, EnumSet.of(ETokenType.AT_OPERATOR));

        List<Integer> parameterIndicies = new ArrayList<>();
        for (Integer index : atOperatorIndicies) {
            int annotationStartIndex = index.intValue() + 1;
            // Takes the first opening parenthesis after the @. For an annotation without
            // parentheses, this is a later parenthesis, such as the method's own.
            int lParenIndex = TokenStreamUtils.firstTokenOfType(tokens, index.intValue(),
                    new ETokenType[] { ETokenType.LPAREN });
            // Between the @ and the parenthesis, the token texts must form exactly the simple or
            // qualified name. Text that reaches past a parenthesis-less annotation to a later
            // parenthesis matches neither name, so it is skipped.
            if (annotationStartIndex < tokens.size() && lParenIndex != -1 && hasAnnotationValidName(
                    TokenStreamTextUtils.concatTokenTexts(tokens.subList(annotationStartIndex, lParenIndex)))) {
                int rParenIndex = TokenStreamUtils.firstTokenOfType(tokens, lParenIndex,
                        new ETokenType[] { ETokenType.RPAREN });
                // Without a closing parenthesis, the annotation has no bounded argument list and
                // is ignored.
                if (rParenIndex == -1) {
                    continue;
                }
                // Takes every string literal between the parentheses, so an argument with several
                // literals yields several indices.
                parameterIndicies.addAll(TokenStreamUtils.findAll(tokens, lParenIndex, rParenIndex,
                        EnumSet.of(ETokenType.STRING_LITERAL)));
            }
        }
        return parameterIndicies;
    }

    /**
     * Creates a finding on method "entity" if a parameter does not
     * adhere to the expression.
     */
    private void validateParamerers(ShallowEntity entity, List<IToken> tokens, List<Integer> parameterIndicies)
            throws CheckException {
        for (Integer index : parameterIndicies) {
            String value = tokens.get(index).getText();
            // Quotes are removed so the pattern sees only the value, such as user-id rather than
            // "user-id".
            value = StringUtils.removeDoubleQuotes(value);
            Matcher matcher = expressionPattern.matcher(value);
            // matches() requires the whole value to match, not just a part of it.
            if (!matcher.matches()) {
                // Produces one finding per failing literal, so two bad values on one method give
                // two findings on the same first line.
                createFindingOnFirstLine(JavaxWsRsQueryParamValueCheck.FINDING_MESSAGE, entity);
            }
        }
    }

    /**
     * Return true if and only if the name of the "javax.ws.rs.QueryParam"
     * annotation is written using it's simple name or its qualified name.
     */
    private static boolean hasAnnotationValidName(String annotationText) {
        // Comparison is exact and case-sensitive. Spelling such as "queryparam" or a partial
        // package path is rejected.
        return annotationText.equals(JavaxWsRsQueryParamValueCheck.ANNOTATION_SIMPLE_NAME)
                || annotationText.equals(JavaxWsRsQueryParamValueCheck.ANNOTATION_QUALIFIED_NAME);
    }
}
