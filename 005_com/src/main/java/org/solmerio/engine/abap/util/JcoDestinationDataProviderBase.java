package org.solmerio.engine.abap.util;

import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;

import java.util.HashMap;
import java.util.Properties;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for JCo {@link DestinationDataProvider}s. This saves storing
 * information in separate {@link Environment}s.
 */
public abstract class JcoDestinationDataProviderBase implements
		DestinationDataProvider {

	/** Map storing the properties of the supported destinations. */
	private final HashMap<String, Properties> propertiesMap = new HashMap<String, Properties>();

	/** Special name for the default destination. */
	public static final String DEFAULT_DESTINATION = "__DEFAULT__";

	/** Create the default destination. */
	public JcoDestinationDataProviderBase() {
		// The default destination always exists from construction on, initially with no
		// properties.
		propertiesMap.put(DEFAULT_DESTINATION, new Properties());
	}

	/** Get the properties for a destination. */
	@Override
	public Properties getDestinationProperties(String destinationName) {
		// Any unknown name, including null as HashMap allows it, gets an empty Properties stored,
		// so a mere query registers the destination. The live object is returned, so later
		// setProperty calls are visible to callers holding it.
		Properties properties = propertiesMap.get(destinationName);
		if (properties == null) {
			properties = new Properties();
			propertiesMap.put(destinationName, properties);
		}
		return properties;
	}

	/** Set a property of a destination (returned by subsequent queries). */
	protected void setProperty(String destinationName, String key,
			String value) {
		// Runs before the null-key check, so even a call with a null key registers the
		// destination.
		Properties properties = getDestinationProperties(destinationName);
		if (key == null) {
			return;
		}
		// A null or empty value removes the key; removeProperty relies on this by passing null.
		if (StringUtils.isEmpty(value)) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
	}

	/** Delete a property of a destination (removed from subsequent queries). */
	protected void removeProperty(String destinationName, String key) {
		setProperty(destinationName, key, null);
	}

	/** Set a property of the default destination. */
	protected void setProperty(String key, String value) {
		setProperty(DEFAULT_DESTINATION, key, value);
	}

	/** We don't support events for changing destinations. */
	@Override
	public void setDestinationDataEventListener(DestinationDataEventListener arg0) {
	}

	/** We don't support events for changing destinations. */
	@Override
	public boolean supportsEvents() {
		// Together with the empty listener setter, tells JCo that no change events will ever be
		// sent.
		return false;
	}

}
