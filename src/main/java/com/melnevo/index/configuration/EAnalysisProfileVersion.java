package com.melnevo.index.configuration;

import com.melnevo.core.migration.IXmlFileVersion;
import com.melnevo.core.migration.MigrationException;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;

/**
 * Holds all versions of the file format of analysis profiles. New versions must be appended, as {@link #CURRENT_VERSION} is the
 * last constant and files are migrated through all versions after the one they were written with.
 */
public enum EAnalysisProfileVersion implements IXmlFileVersion<AnalysisProfile> {

	/** The first version. */
	ANALYSIS_PROFILE_VERSION_1 {
		/** {@inheritDoc} */
		@Override
		public String migrate(String xmlContent) throws MigrationException {
			throw new MigrationException("Can not migrate very first version!");
		}
	};

	/** The newest version. */
	public static final EAnalysisProfileVersion CURRENT_VERSION = values()[values().length - 1];
}
