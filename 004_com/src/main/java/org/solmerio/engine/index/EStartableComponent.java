package org.solmerio.engine.index;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Some components of Melnevo can be started selectively. This enumeration
 * represents an entry for these selective components. When no configuration
 * is given, every {@link EStartableComponent} will be started.
 * <p>
 * To have a specific subset of these {@link EStartableComponent}s started,
 * provide the names of these enum entries in the property
 * {@value EStartableComponent#PROPERTY_NAME} comma separated. An example for
 * starting only the scheduler is: {@code SCHEDULER}. An example for starting the
 * scheduler and the worker:
 * {@code -Dcom.melnevo.started-components=WORKER,SCHEDULER}. Including any
 * unknown component name will result in an {@link RuntimeException}.
 */
public enum EStartableComponent {

	/** Scheduler startup. */
	SCHEDULER,

	/** Worker startup. */
	WORKER,

	/** Starts the service server. */
	SERVICE_SERVER;

	/**
	 * The system property name for configuring this enum. See the class
	 * documentation for an example.
	 */
	private final static String PROPERTY_NAME = "com.melnevo.started-components";

	/**
	 * Set of components that are started. Determined once when the class is
	 * loaded.
	 */
	private final static Set<EStartableComponent> STARTED_COMPONENTS = fromSystemProperty();

	/**
	 * Checks the system property for which components shall be started. When no
	 * property is given, {@link EnumSet#allOf(Class)} is the result.
	 */
	private static Set<EStartableComponent> fromSystemProperty() {
		// Read only once, from the static initializer of STARTED_COMPONENTS, so changing the
		// property later has no effect.
		String components = System.getProperty(PROPERTY_NAME);
		// An unset or empty property starts every component.
		if (StringUtils.isEmpty(components)) {
			return EnumSet.allOf(EStartableComponent.class);
		}

		Set<EStartableComponent> componentsToStart = EnumSet.noneOf(EStartableComponent.class);
		// Names are trimmed and matched ignoring case, so "worker, Scheduler" works, and
		// duplicates collapse in the set. A trailing comma is ignored because split drops trailing
		// empty strings.
		for (String part : components.split(",")) {
			EStartableComponent value = EnumUtils.valueOfIgnoreCase(EStartableComponent.class, part.trim());
			if (value == null) {
				// This is thrown during class initialisation, so the first use of this enum fails
				// with an ExceptionInInitializerError.
				throw new RuntimeException("Unknown startable component: " + part);
			}

			componentsToStart.add(value);
		}

		return componentsToStart;
	}

	/**
	 * Whether the dedicated component is enabled.
	 */
	public boolean isEnabled() {
		return STARTED_COMPONENTS.contains(this);
	}

	/**
	 * Returns whether this node runs in a distributed (cloud) deployment, i.e. lacks the scheduler or the service
	 * server, so another node may run the other part and may not share this node's file system.
	 */
	public static boolean isCloudMode() {
		return !SCHEDULER.isEnabled() || !SERVICE_SERVER.isEnabled();
	}
}
