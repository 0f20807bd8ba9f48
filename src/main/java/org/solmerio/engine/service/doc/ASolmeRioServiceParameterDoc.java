package org.solmerio.engine.service.doc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.shared.EHttpMethod;

/** Documents a request parameter of a service. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD })
public @interface ASolmeRioServiceParameterDoc {

	/** The name of the parameter. */
	String name();

	/** The description of the parameter. */
	String description();

	/** The HTTP methods for which the parameter is used. Empty means all. */
	EHttpMethod[] methods() default {};

	/** Whether the parameter must be given. */
	boolean required() default false;
}
