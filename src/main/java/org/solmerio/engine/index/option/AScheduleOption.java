package org.solmerio.engine.index.option;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;

/**
 * Marks a field of an option that holds a schedule (a crontab expression) by which the given
 * trigger is run periodically.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AScheduleOption {

	/** The trigger that runs by the schedule. */
	Class<? extends PrivilegedTriggerBase> triggerClass();
}
