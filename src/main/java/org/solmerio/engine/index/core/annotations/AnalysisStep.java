package org.solmerio.engine.index.core.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;

/**
 * Marks a class as an analysis step and gives the scheduler hints about it.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AnalysisStep {

	/** Hints about how the step is executed. */
	EAnalysisStepParameter[] hints() default {};
}
