package com.melnevo.index.usage_data;

import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.AScheduleOption;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/**
 * Option for regularly reporting usage data.
 */
@OptionCategory(category = EOptionCategory.USAGE_DATA_REPORTING, orderingHint = 100)
public class UsageDataReportingOption implements IOption {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Name of this option. */
	public static final String OPTION_NAME = "usage-data-reporting";

	/** Description of this option. */
	public static final String OPTION_DESCRIPTION = "Usage Data Reporting";

	/** Whether to send usage data. */
	@AOptionFieldDescription(description =
			"Regularly transmit usage data to our developers to help us improve the product. This requires an outbound " +
					"connection to https://usage.example/")
	public boolean sendUsageInfo = false;

	/** Whether to include user information. */
	@AOptionFieldDescription(description = "Include information about number of users.")
	public boolean includeUsers = true;

	/** Whether to include system information. */
	@AOptionFieldDescription(description = "Include information about the system, such as operating system, Java "
			+ "version, memory and number of processors.")
	public boolean includeSystem = true;

	/** Whether to include user agent information. */
	@AOptionFieldDescription(description = "Include information about the user agents (browsers and tools) that "
			+ "access the server.")
	public boolean includeUserAgents = true;

	/** Whether to include SAP version information. */
	@AOptionFieldDescription(description = "Include information about the versions of connected SAP systems.")
	public boolean includeSapVersions = true;

	/** Whether to include project configuration information. */
	@AOptionFieldDescription(description =
			"Include information about project configurations, such as programming languages and repository " +
					"connectors used.")
	public boolean includeProjects = true;

	/** Whether to include feature usage information. */
	@AOptionFieldDescription(description =
			"Include information about usage of specific features, such as architectures and issue metrics.")
	public boolean includeFeatures = true;

	/** Whether to include error information. */
	@AOptionFieldDescription(description = "Include information about number of errors in the logs.")
	public boolean includeErrors = true;

	/** How frequently to transmit updates */
	@AOptionFieldDescription(description = "How often to transmit updates if the option above is enabled.")
	@AScheduleOption(triggerClass = UsageDataUploadTrigger.class)
	public String transmissionSchedule = "@midnight";

	/**
	 * Nothing is checked: the flags and transmissionSchedule are accepted as given. Sending is off
	 * by default, and the include flags take effect only once sendUsageInfo is enabled.
	 */
	@Override
	public String validate() {
		return null;
	}
}
