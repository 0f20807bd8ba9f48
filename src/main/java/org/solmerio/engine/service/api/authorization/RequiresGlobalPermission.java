package org.solmerio.engine.service.api.authorization;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * Marks a JAX-RS resource method that requires the given global permission. Checked by the
 * permission filter before the method is called.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface RequiresGlobalPermission {

	/** The required global permission. */
	EGlobalPermission value();
}
