package org.solmerio.engine.service.api.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/** Utility methods for reading the annotations of services. */
public class ServiceAnnotationUtils {

	/**
	 * Returns the annotation of the given type on the method, or on its
	 * declaring class if the method has none. Returns <code>null</code> if
	 * neither has it or the method is <code>null</code>.
	 */
	public static <A extends Annotation> A getMethodOrClassAnnotation(Class<A> annotationClass, Method method) {
		if (method == null) {
			return null;
		}
		A annotation = method.getAnnotation(annotationClass);
		if (annotation != null) {
			return annotation;
		}
		return method.getDeclaringClass().getAnnotation(annotationClass);
	}
}
