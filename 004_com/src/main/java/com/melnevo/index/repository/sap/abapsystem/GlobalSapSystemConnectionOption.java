/*
 * Holds the global SAP connection settings: the SNC library path, the schedule for polling
 * asynchronous ABAP export results, and the limit in hours on how long such results are awaited.
 * validate returns an error message, or null when the settings are acceptable.
 */
package com.melnevo.index.repository.sap.abapsystem;

import java.io.File;

import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.AScheduleOption;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An option that defines global settings for SAP connections.
 */
@OptionCategory(category = EOptionCategory.SAP, orderingHint = 90)
public class GlobalSapSystemConnectionOption implements IOption {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** Name of this option */
	public static final String OPTION_NAME = "sap.abap.global";

	/** Description of this option */
	public static final String OPTION_DESCRIPTION = "SAP ABAP System Connections - Global Settings";

	/**
	 * Used as the jco.client.snc_lib property of every configuration that has SNC enabled. An
	 * empty value passes validation.
	 */
	@AOptionFieldDescription(description = "Full path to the library which provides the SNC service")
	public String jcoSncLibrary = "";

	@AOptionFieldDescription(description = "Schedule for requesting results of asynchronous ABAP exports (for example '*/10 * * * *' to check every 10 minutes if background job in SAP system has finshed)")
	@AScheduleOption(triggerClass = AsynchronousAbapUpdateTrigger.class)
	public String asynchronousExportResultRequestSchedule = "*/10 * * * *";

	/**
	 * Defaults to 24 hours.
	 */
	@AOptionFieldDescription(description = "Maximum wait time in hours for results of asynchronous ABAP export jobs. Scheduled jobs will not be polled anymore for results after this time-out.")
	public int maxAsynchronousWaitHours = 24;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// An unset library is valid, because the path is only needed once SNC is enabled.
		if (StringUtils.isEmpty(jcoSncLibrary)) {
			return null;
		}
		// The path is trimmed only for the file lookup. The error messages below show the value as
		// entered.
		File sncLibraryFile = new File(jcoSncLibrary.trim());
		if (!sncLibraryFile.exists()) {
			return "SNC library file " + jcoSncLibrary + " not found.";
		}
		if (!sncLibraryFile.isFile()) {
			return "SNC library file " + jcoSncLibrary + " is not a file.";
		}
		return null;
	}

}
