/*
 * Turns option fields marked with AScheduleOption into cron4j scheduling patterns, both to
 * validate them and to decide which maintenance triggers are due at a given instant. Fields are
 * found through OptionDescriptor and read by reflection; each value is either the name of an
 * ECrontabMacro, which is replaced by its expression, or a raw cron string.
 * validateScheduleOptions reports the first pattern that fails to parse. getOptionScheduledJobs
 * walks every stored server option and creates one job for each schedule field whose pattern
 * matches the given time.
 */
package org.solmerio.engine.index.option;

import it.sauronsoftware.cron4j.InvalidPatternException;
import it.sauronsoftware.cron4j.SchedulingPattern;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/** Utilities to work with schedule options. */
public class ScheduleOptionUtils {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Validate the schedule options. */
	public static String validateScheduleOptions(IOption option) {
		// Stops at the first invalid field, so at most one error is reported; empty schedules
		// count as valid.
		for (Field field : getScheduleFields(option)) {
			try {
				getSchedulingPattern(field, option);
			} catch (InvalidPatternException e) {
				return "Invalid cron pattern or macro provided for '"
						+ field.getAnnotation(AOptionFieldDescription.class).description() + "': " + e.getMessage();
			}
		}

		return null;
	}

	/** Return the {@link SchedulingPattern} for the given field. */
	private static SchedulingPattern getSchedulingPattern(Field field, IOption option) throws InvalidPatternException {
		Object scheduleValue = null;
		try {
			scheduleValue = field.get(option);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			CCSMAssert.fail("This should not happen as we check fields at construction time!");
		}

		CCSMAssert.isTrue(scheduleValue == null || scheduleValue instanceof String, "Schedule must be a string!");

		String schedule = (String) scheduleValue;
		// Null and empty strings both yield null, which getScheduledTriggers treats as never due.
		if (StringUtils.isEmpty(schedule)) {
			// Empty schedule will never match
			return null;
		}

		return createSchedulingPattern(schedule);
	}

	/** Create a scheduling pattern for the given cron string or macro. */
	private static SchedulingPattern createSchedulingPattern(String schedule) {
		// A known macro name is replaced by its cron expression; any other string is parsed
		// directly, e.g. "0 3 * * *" matches minute 0 of hour 3 each day.
		ECrontabMacro macro = ECrontabMacro.valueOfSchedule(schedule);
		if (macro != null) {
			return new SchedulingPattern(macro.getExpression());
		} else {
			return new SchedulingPattern(schedule);
		}
	}

	/** Find all schedule fields for the option. */
	@SuppressWarnings("rawtypes")
	private static List<Field> getScheduleFields(IOption option) {
		List<Field> result = new ArrayList<Field>();
		for (Field field : OptionDescriptor.getOptionFields(option.getClass())) {
			if (field.isAnnotationPresent(AScheduleOption.class)) {
				result.add(field);
			}
		}

		return result;
	}

	/** Gets the triggers that are currently scheduled by option configuration. */
	public static List<JobDescriptor> getOptionScheduledJobs(long currentTimeMillis, StorageLayer storageLayer) throws StorageException {
		Map<String, IOption> options = ServerOptionRegistry.getAllServerOptions(storageLayer);

		List<JobDescriptor> jobs = new ArrayList<JobDescriptor>();
		// The option's registry key becomes both the trigger parameter and part of the job
		// description.
		for (Map.Entry<String, IOption> entry : options.entrySet()) {
			for (Class<? extends PrivilegedTriggerBase> triggerClass : getScheduledTriggers(entry.getValue(),
					currentTimeMillis)) {
				String optionName = entry.getKey();
				// Two matching fields naming the same trigger class produce two separate job
				// descriptors.
				jobs.add(JobDescriptor.createMaintenanceTriggerWithParameter(triggerClass, optionName,
						"Scheduled due to option: " + optionName));
			}
		}

		return jobs;
	}

	/**
	 * Gets all trigger classes that are currently scheduled by the option
	 * configuration.
	 */
	@SuppressWarnings("rawtypes")
	private static List<Class<? extends PrivilegedTriggerBase>> getScheduledTriggers(IOption option,
			long currentTimeMillis) {

		List<Class<? extends PrivilegedTriggerBase>> triggers = new ArrayList<Class<? extends PrivilegedTriggerBase>>();
		for (Field field : ScheduleOptionUtils.getScheduleFields(option)) {
			try {
				SchedulingPattern schedulingPattern = getSchedulingPattern(field, option);
				// The pattern is tested against the single instant currentTimeMillis; cron4j
				// compares only minute, hour, day, month and weekday, so the whole matching minute
				// counts.
				if (schedulingPattern != null && schedulingPattern.match(currentTimeMillis)) {
					// The job to run comes from the field's AScheduleOption annotation, not from
					// the field's value.
					triggers.add(field.getAnnotation(AScheduleOption.class).triggerClass());
				}
			} catch (InvalidPatternException e) {
				// should not happen -> validation should not accept it
				LOGGER.error("Found invalid crontab entry in options: " + e.getMessage(), e);
			}
		}

		return triggers;
	}

}
