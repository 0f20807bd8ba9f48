package eu.galriro.check.framework.core;

import java.lang.reflect.Field;

/**
 * An instance of a check together with its {@link CheckInfo}.
 */
public class CheckInstance {

	/** The info of the check. */
	private final CheckInfo checkInfo;

	/** The check object. */
	private final CheckImplementationBase check;

	/**
	 * Creates a new instance of the check described by the info.
	 * 
	 * @throws CheckException
	 *             if the check class cannot be instantiated
	 */
	public CheckInstance(CheckInfo checkInfo) throws CheckException {
		this.checkInfo = checkInfo;
		try {
			this.check = checkInfo.getCheckClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new CheckException("Cannot instantiate check " + checkInfo.getCheckClassName(), e);
		}
	}

	/** Returns the info of the check. */
	public CheckInfo getCheckInfo() {
		return checkInfo;
	}

	/**
	 * Sets the value of the option with the given name.
	 * 
	 * @throws CheckException
	 *             if the check has no such option or the value does not fit the option's type
	 */
	public void setOptionValue(String optionName, Object value) throws CheckException {
		Field field = checkInfo.getOptionFields().get(optionName);
		if (field == null) {
			throw new CheckException("Check " + checkInfo.getId() + " has no option " + optionName);
		}
		try {
			field.set(check, value);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw new CheckException("Cannot set option " + optionName + " of check " + checkInfo.getId(), e);
		}
	}

	/** Sets the context and initializes the check. */
	public void initializeAndSetContext(ICheckContext context) throws CheckException {
		check.setContext(context);
		check.initialize();
	}

	/** Runs the check on the file of its context. */
	public void execute() throws CheckException {
		check.execute();
	}
}
