package org.solmerio.lib.commons.options;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class of command line programs. Their options are set by the methods annotated with
 * {@link Option}, of the program itself and of the objects in its fields annotated with
 * {@link OptionHandler}. Options are given as "-x value" or "--name value" (or "--name=value");
 * options of methods without parameter are flags.
 *
 * @param <E>
 *            the type of exception that {@link #run()} may throw
 */
public abstract class CommandLineBase<E extends Exception> {

	/** An option method together with the object to call it on. */
	private static class OptionTarget {

		/** The object whose method is called. */
		private final Object object;

		/** The method. */
		private final Method method;

		/** The option of the method. */
		private final Option option;

		/** Constructor. */
		private OptionTarget(Object object, Method method, Option option) {
			this.object = object;
			this.method = method;
			this.option = option;
		}
	}

	/** Runs the program. */
	protected abstract void run() throws E;

	/**
	 * Sets the options from the command line arguments. On an invalid argument, an error and the
	 * usage are printed and the program exits.
	 */
	public void initFromCommandLine(String[] args) {
		List<OptionTarget> targets = new ArrayList<>();
		collectOptions(this, targets);
		int i = 0;
		while (i < args.length) {
			String argument = args[i];
			String inlineValue = null;
			OptionTarget target = null;
			if (argument.startsWith("--")) {
				String name = argument.substring(2);
				int equalsIndex = name.indexOf('=');
				if (equalsIndex >= 0) {
					inlineValue = name.substring(equalsIndex + 1);
					name = name.substring(0, equalsIndex);
				}
				target = findByLongName(targets, name);
			} else if (argument.startsWith("-") && argument.length() == 2) {
				target = findByShortName(targets, argument.charAt(1));
			}
			if (target == null) {
				printError("Unknown argument: " + argument);
				printUsageAndExit();
				return;
			}
			i++;
			if (target.method.getParameterCount() == 0) {
				invoke(target);
			} else if (target.option.greedy()) {
				if (inlineValue != null) {
					invoke(target, inlineValue);
				}
				for (; i < args.length; i++) {
					invoke(target, args[i]);
				}
			} else if (inlineValue != null) {
				invoke(target, inlineValue);
			} else if (i < args.length) {
				invoke(target, args[i]);
				i++;
			} else {
				printError("Missing value for option " + argument);
				printUsageAndExit();
				return;
			}
		}
	}

	/** Adds the option methods of the object and of its option handler fields. */
	private static void collectOptions(Object object, List<OptionTarget> targets) {
		for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
			for (Method method : type.getDeclaredMethods()) {
				Option option = method.getAnnotation(Option.class);
				if (option != null) {
					method.setAccessible(true);
					targets.add(new OptionTarget(object, method, option));
				}
			}
			for (Field field : type.getDeclaredFields()) {
				if (field.isAnnotationPresent(OptionHandler.class)) {
					field.setAccessible(true);
					try {
						Object handler = field.get(object);
						if (handler != null) {
							collectOptions(handler, targets);
						}
					} catch (IllegalAccessException e) {
						throw new IllegalStateException("Could not read option handler " + field, e);
					}
				}
			}
		}
	}

	/** Returns the option with the long name, or null. */
	private static OptionTarget findByLongName(List<OptionTarget> targets, String name) {
		for (OptionTarget target : targets) {
			if (target.option.longName().equals(name)) {
				return target;
			}
		}
		return null;
	}

	/** Returns the option with the short name, or null. */
	private static OptionTarget findByShortName(List<OptionTarget> targets, char name) {
		for (OptionTarget target : targets) {
			if (target.option.shortName() != 0 && target.option.shortName() == name) {
				return target;
			}
		}
		return null;
	}

	/** Calls the option's method with the arguments; errors are printed and end the program. */
	private void invoke(OptionTarget target, Object... arguments) {
		try {
			target.method.invoke(target.object, arguments);
		} catch (InvocationTargetException e) {
			printError("Invalid value for option --" + target.option.longName() + ": " + e.getCause().getMessage());
			printUsageAndExit();
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw new IllegalStateException("Could not call option method " + target.method, e);
		}
	}

	/** Prints the error message to standard error. */
	protected void printError(String message) {
		System.err.println("Error: " + message);
	}

	/** Prints the available options to standard error and exits with status 1. */
	protected void printUsageAndExit() {
		List<OptionTarget> targets = new ArrayList<>();
		collectOptions(this, targets);
		targets.sort((first, second) -> first.option.longName().compareTo(second.option.longName()));
		StringBuilder usage = new StringBuilder("Usage: " + getClass().getSimpleName() + " [options]\n");
		for (OptionTarget target : targets) {
			usage.append("  ");
			if (target.option.shortName() != 0) {
				usage.append('-').append(target.option.shortName()).append(", ");
			}
			usage.append("--").append(target.option.longName());
			if (target.method.getParameterCount() > 0) {
				usage.append(target.option.greedy() ? " <values...>" : " <value>");
			}
			usage.append("\n      ").append(target.option.description()).append('\n');
		}
		System.err.print(usage);
		System.exit(1);
	}
}
