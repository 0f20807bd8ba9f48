/*
 * Supplies the configured method names to the shared unwanted-calls logic in
 * UnwantedMethodCallsCheckBase, for C++ files only. The set is a check option, so its contents
 * come from the check configuration, and the base class reads it through getUnwantedMethods.
 */
package eu.galriro.check.cpp;

import eu.galriro.check.base.UnwantedMethodCallsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

@Check(name = "C/C++ unwanted method calls", description = "Certain methods like console or debugging methods should be avoided in code because they could introduce unwanted side effects or reduce performance.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = {
		ELanguage.CPP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CppUnwantedMethodCallsCheck extends UnwantedMethodCallsCheckBase {

	/**
	 * Unwanted methods
	 */
	@CheckOption(name = "C/C++ Unwanted Methods", description = "Names of methods that should not be called.")
	private Set<String> unwantedMethods = new HashSet<String>(CollectionUtils.asHashSet(""));

	@Override
	protected Set<String> getUnwantedMethods() {
		// Hands out the option-backed set itself rather than a copy, so any change made by a
		// caller alters the configured names.
		return unwantedMethods;
	}

}
