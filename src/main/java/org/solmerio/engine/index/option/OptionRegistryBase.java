package org.solmerio.engine.index.option;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of registries of options: the option types that can be set (with their names) and the
 * access to their values in an {@link OptionIndexBase}. Values are stored under the key
 * <code>category:name</code>, or <code>category:name/selector</code> for the several values of a
 * multi-option (e.g. <code>server:sap.abap.system/ID</code>).
 */
public abstract class OptionRegistryBase {

	/** Separates category and name in keys. */
	private static final String SEPARATOR = ":";

	/** Separates name and selector in keys. */
	private static final String SELECTOR_SEPARATOR = "/";

	/** The registered option types by option name. */
	private final Map<String, OptionRegistration> registrations = new LinkedHashMap<>();

	/**
	 * Registers an option type.
	 *
	 * @param optionName
	 *            the name the option is stored under
	 * @param displayName
	 *            the name shown to users
	 * @param optionClass
	 *            the class of the option's values
	 * @param multiOption
	 *            whether the option has several values, distinguished by selectors
	 * @param hidden
	 *            whether the option is hidden from users
	 */
	public synchronized void registerOptionDescriptor(String optionName, String displayName,
			Class<? extends IOption> optionClass, boolean multiOption, boolean hidden) {
		registrations.put(optionName, new OptionRegistration(displayName, optionClass, multiOption, hidden));
	}

	/** Returns the names of the registered options, in registration order. */
	public synchronized List<String> getOptionNames() {
		return new ArrayList<>(registrations.keySet());
	}

	/** Returns the class of the values of the registered option, or null if no such option is registered. */
	public synchronized Class<? extends IOption> getOptionClass(String optionName) {
		OptionRegistration registration = registrations.get(optionName);
		if (registration == null) {
			return null;
		}
		return registration.optionClass;
	}

	/** Returns the name shown to users of the registered option, or null if no such option is registered. */
	public synchronized String getDisplayName(String optionName) {
		OptionRegistration registration = registrations.get(optionName);
		if (registration == null) {
			return null;
		}
		return registration.displayName;
	}

	/** Returns whether the registered option has several values, distinguished by selectors. */
	public synchronized boolean isMultiOption(String optionName) {
		OptionRegistration registration = registrations.get(optionName);
		return registration != null && registration.multiOption;
	}

	/** Returns whether the registered option is hidden from users. */
	public synchronized boolean isHidden(String optionName) {
		OptionRegistration registration = registrations.get(optionName);
		return registration != null && registration.hidden;
	}

	/** Returns the key of the option value. The selector may be null. */
	protected static String createKey(String category, String optionName, String selector) {
		String key = category + SEPARATOR + optionName;
		if (selector != null) {
			key += SELECTOR_SEPARATOR + selector;
		}
		return key;
	}

	/**
	 * Splits a key without category (<code>name</code> or <code>name/selector</code>) into name and
	 * selector (null if there is none).
	 */
	public static Pair<String, String> extractOptionNameAndSelector(String nameAndSelector) {
		int separatorIndex = nameAndSelector.indexOf(SELECTOR_SEPARATOR);
		if (separatorIndex < 0) {
			return new Pair<>(nameAndSelector, null);
		}
		return new Pair<>(nameAndSelector.substring(0, separatorIndex),
				nameAndSelector.substring(separatorIndex + SELECTOR_SEPARATOR.length()));
	}

	/**
	 * Returns the value of the option (for the selector, which may be null), or null if it is not
	 * of the expected class. An unset option without selector yields its default value (a new
	 * instance of the expected class, as callers such as the working directory option read its
	 * fields directly); an unset multi-option value (with selector) yields null.
	 */
	public <T extends IOption> T getOption(String category, String optionName, String selector,
			Class<T> expectedClass, OptionIndexBase index) throws StorageException {
		IOption option = index.getValue(createKey(category, optionName, selector));
		if (option == null && selector == null) {
			return createDefaultOption(expectedClass);
		}
		if (!expectedClass.isInstance(option)) {
			return null;
		}
		return expectedClass.cast(option);
	}

	/** Returns a new instance of the option class, or null if it has no public no-argument constructor. */
	private static <T extends IOption> T createDefaultOption(Class<T> optionClass) {
		try {
			return optionClass.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	/** Returns whether the option (for the selector, which may be null) has a value. */
	public boolean containsOptionValue(String category, String optionName, String selector, OptionIndexBase index)
			throws StorageException {
		return index.getValue(createKey(category, optionName, selector)) != null;
	}

	/** Stores the value of the option (for the selector, which may be null). */
	public void putOption(String category, String optionName, String selector, IOption option,
			OptionIndexBase index) throws StorageException {
		index.setValue(createKey(category, optionName, selector), option);
	}

	/**
	 * Returns the option values whose key starts with the prefix, by key; with the prefix removed
	 * from the keys if requested.
	 */
	public Map<String, IOption> getOptions(String keyPrefix, OptionIndexBase index, boolean removePrefix)
			throws StorageException {
		Map<String, IOption> result = new LinkedHashMap<>();
		PairList<String, IOption> entries = index.getEntriesStartingWith(keyPrefix);
		for (int i = 0; i < entries.size(); i++) {
			String key = entries.getFirst(i);
			if (removePrefix) {
				key = key.substring(keyPrefix.length());
			}
			result.put(key, entries.getSecond(i));
		}
		return result;
	}

	/**
	 * Returns the option values of the category, by <code>name</code> or
	 * <code>name/selector</code>.
	 */
	public Map<String, IOption> getOptions(String category, OptionIndexBase index) throws StorageException {
		return getOptions(category + SEPARATOR, index, true);
	}

	/** A registered option type. */
	private static class OptionRegistration {

		/** The name shown to users. */
		private final String displayName;

		/** The class of the option's values. */
		private final Class<? extends IOption> optionClass;

		/** Whether the option has several values. */
		private final boolean multiOption;

		/** Whether the option is hidden from users. */
		private final boolean hidden;

		/** Constructor. */
		private OptionRegistration(String displayName, Class<? extends IOption> optionClass, boolean multiOption,
				boolean hidden) {
			this.displayName = displayName;
			this.optionClass = optionClass;
			this.multiOption = multiOption;
			this.hidden = hidden;
		}

		/** Returns a readable summary. */
		@Override
		public String toString() {
			return displayName + " (" + optionClass.getName() + (multiOption ? ", multi" : "")
					+ (hidden ? ", hidden" : "") + ")";
		}
	}
}
