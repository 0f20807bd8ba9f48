package org.solmerio.engine.service.api.versioning;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.melnevo.core.migration.EMelnevoVersion;

/**
 * Marks a JAX-RS resource method (or class) as part of the public API, which stays compatible
 * since the given version.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface PublicApi {

	/** The version since which the API is public. */
	EMelnevoVersion since();
}
