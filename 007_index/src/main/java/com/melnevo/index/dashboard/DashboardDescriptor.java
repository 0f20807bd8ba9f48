package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Serialized representation of the dashboard data we store in Melnevo as a dashboard descriptor.
 */
public class DashboardDescriptor extends DashboardDescriptorBase {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * Free-text comment, serialized under "comment" and copied by UserResolvedDashboardDescriptor.
	 */
	@JsonProperty("comment")
	public String comment;

}
