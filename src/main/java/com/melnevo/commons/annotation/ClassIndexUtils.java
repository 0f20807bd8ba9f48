package com.melnevo.commons.annotation;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.atteo.classindex.ClassIndex;
import org.atteo.classindex.IndexAnnotated;

import com.google.common.reflect.ClassPath;

/**
 * Looks up classes by annotation. Annotations marked with {@link IndexAnnotated} are looked up in the compile-time
 * class index (written by the classindex annotation processor into META-INF/annotations). Other annotations (e.g.
 * the JAX-RS annotations of outside libraries, which the processor does not index) are looked up by scanning the
 * classes of the application's packages on the class path once.
 */
public class ClassIndexUtils {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The root packages of the application's classes that are scanned for annotations that are not indexed. */
	private static final String[] SCANNED_PACKAGES = { "com.melnevo", "org.solmerio", "eu.galriro" };

	/** The scanned classes by annotation (for annotations that are not indexed). */
	private static final Map<Class<? extends Annotation>, List<Class<?>>> SCANNED_CLASSES_BY_ANNOTATION = new HashMap<>();

	/** Returns all classes annotated with the given annotation. */
	public static Iterable<Class<?>> getAnnotated(Class<? extends Annotation> annotation) {
		if (annotation.isAnnotationPresent(IndexAnnotated.class)) {
			return ClassIndex.getAnnotated(annotation, ClassIndexUtils.class.getClassLoader());
		}
		synchronized (SCANNED_CLASSES_BY_ANNOTATION) {
			return SCANNED_CLASSES_BY_ANNOTATION.computeIfAbsent(annotation, ClassIndexUtils::scanForAnnotated);
		}
	}

	/**
	 * Returns the top-level classes of the scanned packages annotated with the given annotation. Classes that cannot
	 * be loaded are skipped.
	 */
	private static List<Class<?>> scanForAnnotated(Class<? extends Annotation> annotation) {
		ClassLoader classLoader = ClassIndexUtils.class.getClassLoader();
		ClassPath classPath;
		try {
			classPath = ClassPath.from(classLoader);
		} catch (IOException e) {
			LOGGER.error("Could not scan the class path for classes annotated with " + annotation.getName() + ": "
					+ e.getMessage(), e);
			return Collections.emptyList();
		}
		List<Class<?>> result = new ArrayList<>();
		for (String rootPackage : SCANNED_PACKAGES) {
			for (ClassPath.ClassInfo classInfo : classPath.getTopLevelClassesRecursive(rootPackage)) {
				try {
					Class<?> candidate = Class.forName(classInfo.getName(), false, classLoader);
					if (candidate.isAnnotationPresent(annotation)) {
						result.add(candidate);
					}
				} catch (ClassNotFoundException | LinkageError e) {
					LOGGER.debug("Skipping class " + classInfo.getName() + " that cannot be loaded: " + e);
				}
			}
		}
		return Collections.unmodifiableList(result);
	}
}
