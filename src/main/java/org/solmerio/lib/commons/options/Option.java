package org.solmerio.lib.commons.options;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that sets a command line option. The method takes no parameter (a flag) or one
 * string parameter (the option's value).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Option {

	/** The short name, used as "-x". The character 0 means there is none. */
	char shortName() default 0;

	/** The long name, used as "--name". */
	String longName();

	/** The description shown in the usage. */
	String description();

	/**
	 * Whether the option takes all remaining arguments; the method is called once for each of
	 * them.
	 */
	boolean greedy() default false;
}
