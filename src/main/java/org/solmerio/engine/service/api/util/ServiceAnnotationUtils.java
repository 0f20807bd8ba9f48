package org.solmerio.engine.service.api.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/** Utility methods for reading the annotations of services. */
public class ServiceAnnotationUtils {

	/**
	 * Returns the annotation of the given type on the method (or on the
	 * method that it overrides or implements), or on its declaring class if
	 * the method has none. Returns <code>null</code> if
	 * neither has it or the method is <code>null</code>.
	 */
	public static <A extends Annotation> A getMethodOrClassAnnotation(Class<A> annotationClass, Method method) {
		if (method == null) {
			return null;
		}
		A annotation = findMethodAnnotation(annotationClass, method.getDeclaringClass(), method);
		if (annotation != null) {
			return annotation;
		}
		return method.getDeclaringClass().getAnnotation(annotationClass);
	}

	/**
	 * Returns the annotation on the method with the same name and parameters in the type, its superclasses or its
	 * interfaces (JAX-RS annotations often stand on the method of a service's API interface), or <code>null</code>.
	 */
	private static <A extends Annotation> A findMethodAnnotation(Class<A> annotationClass, Class<?> type,
			Method method) {
		if (type == null) {
			return null;
		}
		try {
			A annotation = type.getDeclaredMethod(method.getName(), method.getParameterTypes())
					.getAnnotation(annotationClass);
			if (annotation != null) {
				return annotation;
			}
		} catch (NoSuchMethodException e) {
			// not declared here, look further up
		}
		A annotation = findMethodAnnotation(annotationClass, type.getSuperclass(), method);
		for (Class<?> implemented : type.getInterfaces()) {
			if (annotation == null) {
				annotation = findMethodAnnotation(annotationClass, implemented, method);
			}
		}
		return annotation;
	}
}
