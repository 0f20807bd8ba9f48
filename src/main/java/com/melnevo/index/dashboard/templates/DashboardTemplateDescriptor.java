package com.melnevo.index.dashboard.templates;

import com.melnevo.index.dashboard.DashboardDescriptorBase;

/**
 * A template from which dashboards can be created: a named dashboard descriptor provided by its owner.
 */
public class DashboardTemplateDescriptor extends DashboardDescriptorBase {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;
}
