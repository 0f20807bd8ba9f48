package org.solmerio.engine.persistence.index;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;
import org.solmerio.engine.persistence.index.schema.EStorageOption;

/**
 * Marks a class as an index stored in a store of the given name with the given storage options.
 * Annotated classes are listed in the compile-time class index, so the {@link IndexCrawler} finds
 * them.
 */
@Documented
@IndexAnnotated
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Index {

	/** The name of the store of the index. */
	String name();

	/** The storage options of the store. */
	EStorageOption[] options() default {};
}
