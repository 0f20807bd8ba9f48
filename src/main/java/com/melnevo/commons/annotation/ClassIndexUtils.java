package com.melnevo.commons.annotation;

import java.lang.annotation.Annotation;

import org.atteo.classindex.ClassIndex;

/**
 * Looks up classes by annotation from the compile-time class index (written by the classindex annotation processor
 * into META-INF/annotations).
 */
public class ClassIndexUtils {

	/** Returns all indexed classes annotated with the given annotation. */
	public static Iterable<Class<?>> getAnnotated(Class<? extends Annotation> annotation) {
		return ClassIndex.getAnnotated(annotation, ClassIndexUtils.class.getClassLoader());
	}
}
