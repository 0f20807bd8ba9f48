package org.solmerio.engine.index.core.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of an analysis step into which an index of the branching layer (shared by all
 * branches of a project) is injected before the step runs.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BranchingLayerAccess {

	/** The index class. */
	Class<?> value();

	/** The name of the index if it differs from the default name of the index class. */
	String indexName() default "";
}
