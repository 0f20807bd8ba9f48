package eu.galriro.check.framework.core.ruleset;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the rule of a coding guideline that a check implements.
 */
@Documented
@Repeatable(CheckRulesets.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CheckRuleset {

	/** The id of the rule within the ruleset, e.g. "15.6". */
	String ruleId();

	/** The ruleset. */
	ERuleset ruleset();
}
