package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.ruleset.CheckRuleset;
import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The description of a check class, read from its {@link Check} annotation.
 */
public class CheckInfo {

	/** The check class. */
	private final Class<? extends CheckImplementationBase> checkClass;

	/** The annotation of the check class. */
	private final Check annotation;

	/** The option fields of the check by option name. */
	private final Map<String, Field> optionFields = new LinkedHashMap<>();

	/**
	 * Constructor.
	 * 
	 * @throws CheckException
	 *             if the class is no check
	 */
	public CheckInfo(Class<?> checkClass) throws CheckException {
		if (!CheckImplementationBase.class.isAssignableFrom(checkClass)) {
			throw new CheckException("Class " + checkClass.getName() + " does not extend "
					+ CheckImplementationBase.class.getSimpleName());
		}
		this.annotation = checkClass.getAnnotation(Check.class);
		if (annotation == null) {
			throw new CheckException("Class " + checkClass.getName() + " has no @Check annotation");
		}
		this.checkClass = checkClass.asSubclass(CheckImplementationBase.class);
		for (Class<?> current = checkClass; current != null; current = current.getSuperclass()) {
			for (Field field : current.getDeclaredFields()) {
				CheckOption option = field.getAnnotation(CheckOption.class);
				if (option != null) {
					field.setAccessible(true);
					optionFields.putIfAbsent(option.name(), field);
				}
			}
		}
	}

	/** Returns the id of the check (its name, which is also the finding type). */
	public String getId() {
		return annotation.name();
	}

	/** Returns the name of the check. */
	public String getName() {
		return annotation.name();
	}

	/** Returns the description of the check. */
	public String getDescription() {
		return annotation.description();
	}

	/** Returns the group name of the check. */
	public String getGroupName() {
		return annotation.groupName();
	}

	/** Returns the default enablement of the check. */
	public EFindingEnablement getDefaultEnablement() {
		return annotation.defaultEnablement();
	}

	/** Returns the fully qualified name of the check class. */
	public String getCheckClassName() {
		return checkClass.getName();
	}

	/** Returns the check class. */
	public Class<? extends CheckImplementationBase> getCheckClass() {
		return checkClass;
	}

	/** Returns the languages the check supports. */
	public Set<ELanguage> getSupportedLanguages() {
		Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);
		languages.addAll(Arrays.asList(annotation.languages()));
		return languages;
	}

	/** Returns the information the check needs prepared in its context. */
	public Set<ECheckParameter> getParameters() {
		Set<ECheckParameter> parameters = EnumSet.noneOf(ECheckParameter.class);
		parameters.addAll(Arrays.asList(annotation.parameters()));
		return parameters;
	}

	/** Returns the extraction phases the check reads. */
	public List<Class<? extends IGlobalExtractionPhase<?, ?>>> getPhases() {
		return new ArrayList<>(Arrays.asList(annotation.phases()));
	}

	/** Returns the rules of coding guidelines the check implements. */
	public List<CheckRuleset> getRulesets() {
		return Arrays.asList(checkClass.getAnnotationsByType(CheckRuleset.class));
	}

	/** Returns the option fields of the check by option name. */
	public Map<String, Field> getOptionFields() {
		return Collections.unmodifiableMap(optionFields);
	}

	/** Returns the id of the check. */
	@Override
	public String toString() {
		return getId();
	}
}
