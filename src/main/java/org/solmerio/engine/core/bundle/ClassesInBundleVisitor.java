package org.solmerio.engine.core.bundle;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.google.common.reflect.ClassPath;

/**
 * Visits the classes of bundles: all classes (including nested ones) below the package of each
 * bundle's context class.
 */
public abstract class ClassesInBundleVisitor {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Calls {@link #visitClass(Class)} for every class and nested class of the given bundles that
	 * matches the filter.
	 */
	public void iterateThroughClassesAndInnerClasses(Predicate<Class<?>> filter, BundleContextBase... bundles) {
		for (BundleContextBase bundle : bundles) {
			Class<?> contextClass = bundle.getClass();
			ClassLoader classLoader = contextClass.getClassLoader();
			ClassPath classPath;
			try {
				classPath = ClassPath.from(classLoader);
			} catch (IOException e) {
				LOGGER.error("Could not scan the classes of bundle " + contextClass.getName() + ": " + e.getMessage(),
						e);
				continue;
			}
			for (ClassPath.ClassInfo classInfo : classPath
					.getTopLevelClassesRecursive(contextClass.getPackage().getName())) {
				Class<?> topLevelClass;
				try {
					topLevelClass = Class.forName(classInfo.getName(), false, classLoader);
				} catch (ClassNotFoundException | LinkageError e) {
					LOGGER.debug("Skipping class " + classInfo.getName() + ": " + e.getMessage());
					continue;
				}
				visitWithNestedClasses(topLevelClass, filter);
			}
		}
	}

	/** Visits the given class and all classes nested in it that match the filter. */
	private void visitWithNestedClasses(Class<?> topLevelClass, Predicate<Class<?>> filter) {
		Deque<Class<?>> classes = new ArrayDeque<>();
		classes.add(topLevelClass);
		while (!classes.isEmpty()) {
			Class<?> currentClass = classes.poll();
			if (filter.test(currentClass)) {
				visitClass(currentClass);
			}
			try {
				for (Class<?> nestedClass : currentClass.getDeclaredClasses()) {
					classes.add(nestedClass);
				}
			} catch (LinkageError e) {
				LOGGER.debug("Skipping nested classes of " + currentClass.getName() + ": " + e.getMessage());
			}
		}
	}

	/** Called for each matching class. */
	protected abstract void visitClass(Class<?> visitedClass);
}
