package org.solmerio.engine.core.configuration;

/**
 * This enum serves as an internal list for all feature-toggles, which can be used to define which features of Melnevo
 * should not be used while running the server.
 */
public enum EFeatureToggle {

	/**
	 * This feature-toggle controls the availability of the Widget "Code Usage".
	 */
	CODE_USAGE_WIDGET("com.melnevo.feature-toggle.code-usage-widget"),

	/** Toggles the coverable-volume filter */
	BMW_COVERABLE_VOLUME_FILTER("bmw.melnevo.feature-toggle.coverable-volume-filter"),

	/** Disable the check that groups overlap */
	DISABLE_ARCHITECTURE_OVERLAP_CHECK("com.melnevo.feature-toggle.disable-architecture-overlap-check"),

	/** Enable landing page */
	ENABLE_DEMO_LANDING_PAGE("com.melnevo.landing.enable"),

	/** Enable additional debug logging in the eclipse plugin */
	ECLIPSE_PLUGIN_DEBUG_LOG("com.melnevo.eclipse.debug"),
	
	/** Disable the memory check */
	DISABLE_MEMORY_CHECK("com.melnevo.disable-memory-check"),

	/** Enable the development mode */
	ENABLE_DEV_MODE("com.melnevo.dev-mode"),

	/** Disable the automatic repair of inconsistent commits when a backup is imported */
	DISABLE_AUTO_REPAIR_INCONSISTENT_COMMITS_ON_BACKUP_IMPORT("com.melnevo.disable-auto-repair-inconsistent-commits-on-backup-import");

	/** The feature toggle's id. */
	private String id;

	/** Returns true if this feature-toggle is set to true. */
	public boolean isEnabled() {
		// Boolean.getBoolean reads the system property named by id and is true only for "true" in
		// any letter case; an unset property or any other value gives false.
		return Boolean.getBoolean(this.id);
	}

	/**
	 * Constructor which creates a Feature-toggle with the given id.
	 */
	EFeatureToggle(String originId) {
		id = originId;
	}

	/**
	 * Returns the feature toggle's IDs. The id is specific to each {@link EFeatureToggle}.
	 */
	public String getId() {
		return id;
	}

	/** Sets the feature toggle to the given value. */
	public void setFeatureToggle(boolean status) {
		// This writes the JVM-wide system property, so later isEnabled calls anywhere see the new
		// value; false is stored as "false" and does not clear the property.
		System.setProperty(id, Boolean.toString(status));
	}
}
