package org.solmerio.engine.service.api.authorization;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Marks a JAX-RS resource method that requires the given permission on the project given by the
 * path parameter "project". Checked by the permission filter before the method is called.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface RequiresProjectPermission {

	/** The required project permission. */
	EProjectPermission value();
}
