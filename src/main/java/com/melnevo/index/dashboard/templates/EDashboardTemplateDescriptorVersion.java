package com.melnevo.index.dashboard.templates;

import com.melnevo.core.migration.IXmlFileVersion;
import com.melnevo.core.migration.MigrationException;

/**
 * Holds all versions of the file format of dashboard templates. New versions must be appended, as {@link #CURRENT_VERSION} is the
 * last constant and files are migrated through all versions after the one they were written with.
 */
public enum EDashboardTemplateDescriptorVersion implements IXmlFileVersion<DashboardTemplateDescriptor> {

	/** The first version. */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_1 {
		/** {@inheritDoc} */
		@Override
		public String migrate(String xmlContent) throws MigrationException {
			throw new MigrationException("Can not migrate very first version!");
		}
	};

	/** The newest version. */
	public static final EDashboardTemplateDescriptorVersion CURRENT_VERSION = values()[values().length - 1];
}
