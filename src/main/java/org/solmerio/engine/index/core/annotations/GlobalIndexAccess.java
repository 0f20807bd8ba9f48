package org.solmerio.engine.index.core.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of an analysis step into which a global (not project specific) index is injected
 * before the step runs. The field type names the index class.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface GlobalIndexAccess {

	/** How the index is accessed. */
	EIndexAccessMode value();
}
