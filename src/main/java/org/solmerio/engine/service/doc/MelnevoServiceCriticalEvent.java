package org.solmerio.engine.service.doc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Marks a service whose successful calls with the given HTTP method are
 * critical events, which are logged with the given message.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MelnevoServiceCriticalEvent {

	/** The HTTP method whose calls are critical events. */
	EHttpMethod method();

	/** The message logged for the critical event. */
	String message();
}
