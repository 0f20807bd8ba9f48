package org.solmerio.engine.index.core.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of an analysis step into which a project index is injected before the step runs.
 * The field type names the index class (for {@link EIndexAccessMode#ALL_PARENT_REVISIONS_READ_ONLY}
 * a list of it).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface IndexAccess {

	/** How the index is accessed. */
	EIndexAccessMode value();

	/** The name of the index if it differs from the default name of the index class. */
	String indexName() default "";
}
