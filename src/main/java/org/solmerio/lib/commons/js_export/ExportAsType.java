package org.solmerio.lib.commons.js_export;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Sets the JavaScript type that an exported field gets, where the one derived from its Java type
 * does not fit (for example a set of enum values exported as "!Array&lt;string&gt;").
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface ExportAsType {

	/** The JavaScript type expression. */
	String value();
}
