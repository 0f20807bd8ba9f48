/*
 * Applies naming convention checks to PHP methods and their parameters, extending
 * NamingConventionAnalyzer. For each method passed to checkMethod, names in PHP_MAGIC_FUNCTIONS
 * are skipped. Otherwise the method name is checked against methodPattern, then each parameter
 * name against methodParameterPattern. Parameter names are taken from the method's own start
 * tokens, between the parentheses. Findings are grouped under the name PHP.
 */
package org.solmerio.engine.sourcecode.analysis.shallowparsed;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Configurable naming convention check for PHP. Identifiers that violate the conventions are marked with findings.
 */
@ASolmeRioProcessor(description = "Configurable naming convention check for php. "
+ "Identifiers that violate the conventions are marked with findings.")
public class PhpNamingConventionAnalyzer extends NamingConventionAnalyzer {

	/** Magic functions that are not checked. */
	public static final Set<String> PHP_MAGIC_FUNCTIONS = new HashSet<>(
			Arrays.asList("__construct", "__destruct", "__call", "__callStatic", "__get", "__set", "__isset", "__unset",
					"__sleep", "__wakeup", "__toString", "__invoke", "__set_state", "__clone", "__debugInfo"));

	/** {@inheritDoc} */
	@Override
	public String getFindingGroupName() {
		return "PHP";
	}

	/** Checks the names of the parameters of the given method. */
	private void checkMethodParameters(TokenElementInfo element, ShallowEntity method) throws SolmeRioException {
		// Only the method's own start tokens are searched for variable names between LPAREN and
		// RPAREN; a method without parameters yields an empty list and no checks.
		List<IToken> variableTokens = ShallowParsingUtils.extractVariableNameTokens(
				TokenStreamUtils.tokensBetween(method.ownStartTokens(), ETokenType.LPAREN, ETokenType.RPAREN));

		for (IToken token : variableTokens) {
			checkName(element, token, method, methodParameterPattern);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void checkMethod(TokenElementInfo file, ShallowEntity method) throws SolmeRioException {
		// The set lookup is exact and case-sensitive, so a name like __CONSTRUCT is still checked;
		// a skipped method has neither its name nor its parameters checked.
		if (PHP_MAGIC_FUNCTIONS.contains(method.getName())) {
			return;
		}

		checkName(file, method, methodPattern);
		checkMethodParameters(file, method);
	}

}
