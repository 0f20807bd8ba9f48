package org.solmerio.engine.service.license;

import java.util.List;

import org.solmerio.engine.index.license.License;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Provides information about the installed license to the user interface. */
public class LicenseInfoService {

	/** The installed license, where it was loaded from, and the problems found with it. */
	@ExportToJavaScript
	public static class LicenseInfo {

		/** The installed license; <code>null</code> if there is none. */
		public final License license;

		/** The location the license was loaded from. */
		public final String licenseLocation;

		/** The problems found with the license. */
		public final List<String> errors;

		/** Constructor. */
		public LicenseInfo(License license, String licenseLocation, List<String> errors) {
			this.license = license;
			this.licenseLocation = licenseLocation;
			this.errors = errors;
		}
	}
}
