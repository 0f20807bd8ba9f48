package org.solmerio.lib.commons.js_export;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class, record or enum whose structure is exported as a TypeScript type, so the web
 * client can use the same data types.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExportToTypeScript {
	// marker annotation
}
