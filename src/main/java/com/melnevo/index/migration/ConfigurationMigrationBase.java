package com.melnevo.index.migration;

import com.melnevo.core.migration.IXmlMigration;

/**
 * Base class of migrations that change an XML configuration document (e.g. a project configuration or the server
 * options) in place.
 */
public abstract class ConfigurationMigrationBase implements IXmlMigration {
	// the migration itself is defined by the subclasses
}
