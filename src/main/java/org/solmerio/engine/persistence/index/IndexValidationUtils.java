package org.solmerio.engine.persistence.index;

import java.lang.reflect.Modifier;

import org.solmerio.engine.persistence.cache.IndexWithCache;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.IStore;

/** Checks that index classes can be handled by the storage layer. */
public class IndexValidationUtils {

	/**
	 * Checks that the class is a concrete global or project index annotated with {@link Index} and
	 * has the public constructor the {@link IndexCreator} needs. Throws an {@link AssertionError}
	 * otherwise.
	 */
	public static void validateIndexClass(Class<?> indexClass) throws AssertionError {
		if (indexClass.getAnnotation(Index.class) == null) {
			throw new AssertionError("Index " + indexClass.getName() + " is not annotated with @Index");
		}
		if (!IGlobalIndex.class.isAssignableFrom(indexClass) && !IProjectIndex.class.isAssignableFrom(indexClass)) {
			throw new AssertionError("Index " + indexClass.getName() + " must implement "
					+ IGlobalIndex.class.getSimpleName() + " or " + IProjectIndex.class.getSimpleName());
		}
		if (Modifier.isAbstract(indexClass.getModifiers())) {
			throw new AssertionError("Index " + indexClass.getName() + " must not be abstract");
		}
		try {
			if (indexClass.getAnnotation(IndexWithCache.class) == null) {
				indexClass.getConstructor(IStore.class);
			} else {
				indexClass.getConstructor(IStore.class, SynchronizedCacheAccess.class);
			}
		} catch (NoSuchMethodException e) {
			throw new AssertionError("Index " + indexClass.getName() + " lacks the public constructor taking "
					+ (indexClass.getAnnotation(IndexWithCache.class) == null ? "an IStore"
							: "an IStore and a SynchronizedCacheAccess"),
					e);
		}
	}
}
