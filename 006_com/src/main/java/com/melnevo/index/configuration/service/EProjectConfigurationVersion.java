/*
 * Lists the project configuration XML format versions in declaration order, and each constant's
 * migrate turns XML text written in the previous version's format into its own format. The
 * constants therefore have to stay in chronological order, and CURRENT_VERSION is always the last
 * declared constant. Some steps rewrite the raw text with regular expressions, either directly
 * with replaceAll or through removeEntryByName. The others hand the content to an XMLMigrator,
 * which is built with migrations created per connector type string.
 */
package com.melnevo.index.configuration.service;

import com.melnevo.core.migration.IXmlFileVersion;
import com.melnevo.core.migration.IXmlMigration;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.XMLMigrator;
import com.melnevo.index.migration.ProjectVersion10DefaultTextFilterMigration;
import com.melnevo.index.migration.ProjectVersion10AbapAmdpDefaultTextFilters;
import com.melnevo.index.migration.ProjectVersion12IncludeObjectPathsMigration;
import com.melnevo.index.migration.ProjectVersion4GitConnectorMigration;
import com.melnevo.index.migration.ProjectVersion6RestClientAuthenticationModeMigrator;
import com.melnevo.index.migration.ProjectVersion7DefaultBranchMigration;
import com.melnevo.index.migration.ProjectVersion8DeleteDisableWorkItemAssiciationOptionMigration;
import com.melnevo.index.migration.ProjectVersion9EmptyDefaultBranchMigration;

import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;

/**
 * Lists all versions of the project configuration format with their changes and
 * transitions via the migrate() method.
 *
 */
public enum EProjectConfigurationVersion implements IXmlFileVersion<ProjectConfiguration> {
    /** Initial version of configuration representation. */
    VERSION_1_0_0 {
        // The first version has no predecessor, so migrating into it is an error.
        @Override
        public String migrate(String xmlContent) throws MigrationException {
            throw new MigrationException("Can not migrate very first version!");
        }
    },

    /** Inititial configurator version. */
    PROJECT_CONFIGURATION_VERSION_2 {
        // The format did not change for this version, so the content is returned as it is.
        @Override
        public String migrate(String xmlContent) {
            return xmlContent;
        }
    },

    /** No explicit date anymore for selecting baseline. */
    PROJECT_CONFIGURATION_VERSION_3 {
        // Every "Explicit date" entry is removed, whatever connector it belongs to.
        @Override
        public String migrate(String xmlContent) {
            // remove entry
            return removeEntryByName(xmlContent, "Explicit date");
        }
    },

    /**
     * Migrates the Git connector configuration and renames git-remote to git.
     */
    PROJECT_CONFIGURATION_VERSION_4 {
        @Override
        public String migrate(String xmlContent) throws MigrationException {
            // The type rename runs after the structured migration, so that migration still sees
            // the content with the old "Git Remote" type.
            xmlContent = new XMLMigrator(new IXmlMigration[] { new ProjectVersion4GitConnectorMigration() })
                    .migrate(xmlContent);
            return xmlContent.replaceAll("<type>Git Remote</type>", "<type>Git</type>");
        }
    },

    /**
     * Removed Subversion workspace connector (merged with Subversion)
     */
    PROJECT_CONFIGURATION_VERSION_5 {
        @Override
        public String migrate(String xmlContent) {
            // These three options are stripped from every connector before the type check below.
            String migratedContent = removeEntryByName(xmlContent, "Explicit sub-paths");
            migratedContent = removeEntryByName(migratedContent, "Excluded directories");
            migratedContent = removeEntryByName(migratedContent, "Workspace Directory");

            // The check scans the whole content, but the regex rewrites only an options block that
            // closes right before the workspace type. For example, "</options>\n  <type>Subversion
            // Workspace</type>" becomes the added "Enable Externals" entry, then "</options>",
            // then "<type>Subversion</type>".
            if (migratedContent.contains("Subversion Workspace")) {
                // this is a workspace config, we need to replace it with a
                // normal svn one with enabled externals
                migratedContent = migratedContent.replaceAll("</options>[\\s\\n]*<type>Subversion Workspace</type>",
                        "<entry><string>Enable Externals</string><string>true</string></entry>\n"
                                + "</options>\n" + "<type>Subversion</type>");
            }
            return migratedContent;
        }
    },

    /**
     * Migrates the REST client authentication mode of the Gerrit and Crucible
     * connectors.
     */
    PROJECT_CONFIGURATION_VERSION_6 {
        @Override
        public String migrate(String xmlContent) throws MigrationException {
            // One migrator applies the same migration class twice, once for the Gerrit connector
            // type and once for the Crucible connector type.
            return new XMLMigrator(new IXmlMigration[] {
                    new ProjectVersion6RestClientAuthenticationModeMigrator("Gerrit"),
                    new ProjectVersion6RestClientAuthenticationModeMigrator("Crucible") }).migrate(xmlContent);
        }
    },

    /**
     * Added default branch option.
     */
    PROJECT_CONFIGURATION_VERSION_7 {
        @Override
        public String migrate(String xmlContent) throws MigrationException {
            // Each migration gets a connector type and the name of that type's branch option; the
            // names differ by type, for example "Main branch" for TFS and "Branch Name" for Git.
            return new XMLMigrator(new IXmlMigration[] { new ProjectVersion7DefaultBranchMigration("TFS", "Main branch"),
                    new ProjectVersion7DefaultBranchMigration("Git", "Branch Name"),
                    new ProjectVersion7DefaultBranchMigration("Gerrit", "Branch Name"),
                    new ProjectVersion7DefaultBranchMigration("Artifactory", "Main Branch Name") }).migrate(xmlContent);
        }
    },

    /**
     * Removed Option 'Disable Work Item association'.
     */
    PROJECT_CONFIGURATION_VERSION_8 {
        @Override
        public String migrate(String xmlContent) throws MigrationException {
            // A single migration with no connector type argument, applied through the shared
            // XMLMigrator.
            return new XMLMigrator(
                    new IXmlMigration[] { new ProjectVersion8DeleteDisableWorkItemAssiciationOptionMigration() })
                    .migrate(xmlContent);
        }
    },

    /**
     * Add empty 'default branch name' option.
     */
    PROJECT_CONFIGURATION_VERSION_9 {
        @Override
        public String migrate(String xmlContent) throws MigrationException {
            // The same eight connector types appear again in versions 10 and 11, so a type added
            // here must also be added to those lists.
            return new XMLMigrator(new IXmlMigration[] {
                    new ProjectVersion9EmptyDefaultBranchMigration("Artifactory"),
                    new ProjectVersion9EmptyDefaultBranchMigration("File System"),
                    new ProjectVersion9EmptyDefaultBranchMigration("Gerrit"),
                    new ProjectVersion9EmptyDefaultBranchMigration("Git"),
                    new ProjectVersion9EmptyDefaultBranchMigration("GitHub"),
                    new ProjectVersion9EmptyDefaultBranchMigration("Multi-Version File System"),
                    new ProjectVersion9EmptyDefaultBranchMigration("Subversion"),
                    new ProjectVersion9EmptyDefaultBranchMigration("TFS")
            }).migrate(xmlContent);
        }
    },

    /**
     * Add default text filter option.
     */
    PROJECT_CONFIGURATION_VERSION_10 {
        @Override
        public String migrate(String xmlContent) throws MigrationException {
            // Each connector type gets its own instance of
            // ProjectVersion10DefaultTextFilterMigration.
            return new XMLMigrator(new IXmlMigration[] {
                    new ProjectVersion10DefaultTextFilterMigration("Artifactory"),
                    new ProjectVersion10DefaultTextFilterMigration("File System"),
                    new ProjectVersion10DefaultTextFilterMigration("Gerrit"),
                    new ProjectVersion10DefaultTextFilterMigration("Git"),
                    new ProjectVersion10DefaultTextFilterMigration("GitHub"),
                    new ProjectVersion10DefaultTextFilterMigration("Multi-Version File System"),
                    new ProjectVersion10DefaultTextFilterMigration("Subversion"),
                    new ProjectVersion10DefaultTextFilterMigration("TFS")
            }).migrate(xmlContent);
        }
    },

    /**
     * Further default text filter migration.
     */
    PROJECT_CONFIGURATION_VERSION_11 {
        @Override
        public String migrate(String xmlContent) throws MigrationException {
            // Version 11 applies ProjectVersion10AbapAmdpDefaultTextFilters to the same eight
            // types as version 10.
            return new XMLMigrator(new IXmlMigration[] {
                    new ProjectVersion10AbapAmdpDefaultTextFilters("Artifactory"),
                    new ProjectVersion10AbapAmdpDefaultTextFilters("File System"),
                    new ProjectVersion10AbapAmdpDefaultTextFilters("Gerrit"),
                    new ProjectVersion10AbapAmdpDefaultTextFilters("Git"),
                    new ProjectVersion10AbapAmdpDefaultTextFilters("GitHub"),
                    new ProjectVersion10AbapAmdpDefaultTextFilters("Multi-Version File System"),
                    new ProjectVersion10AbapAmdpDefaultTextFilters("Subversion"),
                    new ProjectVersion10AbapAmdpDefaultTextFilters("TFS")
            }).migrate(xmlContent);
        }
    },

    /**
     * Add default include object paths option.
     */
    PROJECT_CONFIGURATION_VERSION_12 {
        @Override
        public String migrate(String xmlContent) throws MigrationException {
            // Only the Git connector type is migrated in this version.
            return new XMLMigrator(new IXmlMigration[] { new ProjectVersion12IncludeObjectPathsMigration("Git") })
                    .migrate(xmlContent);
        }
    };

    /**
     * (?s) lets . match line breaks, and the lazy .*? stops at the first </entry> after the name,
     * so a multi-line entry is removed with its leading whitespace. For example, "\n
     * <entry>\n<string>Explicit date</string><string>x</string></entry>" disappears completely.
     * The name is placed into the pattern without quoting.
     */
    private static String removeEntryByName(String text, String name) {
        return text.replaceAll("(?s)[\\s]*<entry>[\\s\\n]*<string>" + name + "</string>.*?</entry>", "");
    }

    /** The newest version. */
    public static final EProjectConfigurationVersion CURRENT_VERSION = EProjectConfigurationVersion.values()[EProjectConfigurationVersion
            .values().length - 1];
}
