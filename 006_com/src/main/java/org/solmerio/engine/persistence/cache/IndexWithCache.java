package org.solmerio.engine.persistence.cache;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indices annotated with this directly get a server side cache. Caches can only
 * be defined per IndexGroup, not per Index. Example: HEAD and TEMPORARY share a
 * common FileInStateIndex, but could be protected with different cache
 * instances.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface IndexWithCache {

	/**
	 * The specific cache this index should use.
	 */
	Class<? extends StorageCacheBase> value();
}
