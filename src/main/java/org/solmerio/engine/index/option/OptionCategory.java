package org.solmerio.engine.index.option;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Assigns an option class to the category under which it is shown in the server settings.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface OptionCategory {

	/** The category. */
	EOptionCategory category();

	/** Options of a category are shown ordered by this hint (lowest first). */
	int orderingHint() default Integer.MAX_VALUE;
}
