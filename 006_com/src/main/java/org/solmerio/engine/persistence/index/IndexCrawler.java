package org.solmerio.engine.persistence.index;

import com.melnevo.commons.annotation.ClassIndexUtils;

import java.util.Collection;
import java.util.HashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Crawler to discover all the indices of certain types. */
public class IndexCrawler {

	/**
	 * The Logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Collects all global indices. Those indices are not related to any specific
	 * storage. Indices need to be annotated with {@link Index} to be found by this
	 * {@link IndexCrawler}.
	 */
	public static Collection<Class<? extends IGlobalIndex>> collectGlobalIndices() throws AssertionError {
		return collectIndices(IGlobalIndex.class);
	}

	/**
	 * Collects all indices of the given type. Indices need to be annotated with
	 * {@link Index} to be found by this {@link IndexCrawler}.
	 */
	private static <T extends IStorageIndex> Collection<Class<? extends T>> collectIndices(Class<? extends IStorageIndex> indexTypeClass) {
		LOGGER.debug("Searching for indices");

		// This is a HashSet, so the result has no defined order and holds each class at most once.
		Collection<Class<? extends T>> collectedIndices = new HashSet<>();

		// This yields every class annotated with Index, of any index type. Filtering by type
		// happens below.
		Iterable<Class<?>> indexClasses = ClassIndexUtils.getAnnotated(Index.class);

		for (Class<?> indexClass : indexClasses) {
			// MetaIndex is skipped before validation, so it is neither validated nor collected.
			if (indexClass == MetaIndex.class) {
				// No need to reflect into that
				continue;
			}
			// Every annotated class is validated here, including those that do not match the
			// requested type.
			IndexValidationUtils.validateIndexClass(indexClass);

			// instances of the marker interface
			if (indexTypeClass.isAssignableFrom(indexClass)) {
				// The isAssignableFrom check above makes this unchecked cast hold.
				@SuppressWarnings("unchecked")
				Class<? extends T> cast = (Class<? extends T>) indexClass;
				collectedIndices.add(cast);
				LOGGER.debug("Collected index: " + indexClass);
			}
		}

		return collectedIndices;
	}

}
