package org.solmerio.lib.commons.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Looks up the constants of an enum by name without the exception of {@link Enum#valueOf}.
 *
 * @param <E>
 *            the enum type
 */
public class EnumValueMap<E extends Enum<E>> {

	/** The constants by name. */
	private final Map<String, E> constantsByName = new HashMap<>();

	/** Constructor. */
	public EnumValueMap(Class<E> enumType) {
		for (E constant : enumType.getEnumConstants()) {
			constantsByName.put(constant.name(), constant);
		}
	}

	/** Returns the constant with the name, or null if there is none. */
	public E valueOf(String name) {
		return constantsByName.get(name);
	}
}
