package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

/**
 * Marks a class as a check (a subclass of {@link CheckImplementationBase}) and describes it. Annotated classes are
 * indexed at compile time, so the {@link eu.galriro.check.framework.core.registry.CheckRegistry} finds them.
 */
@Documented
@IndexAnnotated
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Check {

	/** The name of the check, which is also its finding type. */
	String name();

	/** The description of the check (Markdown). */
	String description() default "";

	/** The name of the group the check's findings belong to. */
	String groupName();

	/** The default enablement of the check's findings. */
	EFindingEnablement defaultEnablement() default EFindingEnablement.YELLOW;

	/** The languages the check supports. */
	ELanguage[] languages();

	/** The information the check needs prepared in its context. */
	ECheckParameter[] parameters() default {};

	/** The global extraction phases whose values the check reads. */
	Class<? extends IGlobalExtractionPhase<?, ?>>[] phases() default {};
}
