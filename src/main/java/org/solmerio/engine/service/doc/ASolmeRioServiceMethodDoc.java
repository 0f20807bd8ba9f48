package org.solmerio.engine.service.doc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.shared.EHttpMethod;

/** Documents one HTTP method supported by a service. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ASolmeRioServiceMethodDoc {

	/** The documented HTTP method. */
	EHttpMethod method();

	/** The description of what the method does. */
	String description();

	/** The description of the value returned by the method. */
	String returnValue();
}
