package com.melnevo.index.check;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckInstance;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * The option values of checks, by check id and option name, as passed to the {@link CheckProcessor}: a Base64 string
 * of the serialized map.
 */
public class CheckOptionStore {

	/** The option values by check id and option name. */
	private final HashMap<String, HashMap<String, Object>> optionValues;

	/** Constructor. */
	private CheckOptionStore(HashMap<String, HashMap<String, Object>> optionValues) {
		this.optionValues = optionValues;
	}

	/**
	 * Reads the store from a Base64 string of the serialized map (an empty or null string gives an empty store).
	 *
	 * @throws CheckException
	 *             if the string holds no such map
	 */
	public static CheckOptionStore deserializeFromBase64String(String options) throws CheckException {
		if (options == null || options.isBlank()) {
			return new CheckOptionStore(new HashMap<>());
		}
		try {
			return new CheckOptionStore(StorageUtils.deserialize(Base64.getDecoder().decode(options.trim())));
		} catch (StorageException | IllegalArgumentException | ClassCastException e) {
			throw new CheckException("Invalid check options: " + e.getMessage(), e);
		}
	}

	/** Sets the stored option values of the check. */
	public void applyCheckOptions(CheckInstance check) throws CheckException {
		Map<String, Object> values = optionValues.get(check.getCheckInfo().getId());
		if (values == null) {
			return;
		}
		for (Map.Entry<String, Object> value : values.entrySet()) {
			check.setOptionValue(value.getKey(), value.getValue());
		}
	}
}
