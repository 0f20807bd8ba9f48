/*
 * Decides which external storage backend a project uses, then loads that backend from the global
 * ExternalStorageBackendIndex. A backend name is chosen first, from two server options and the
 * project's configuration in its MetaIndex. The backend is then looked up by that name. A name
 * with no stored backend yields an empty result and a warning. The class has only static methods
 * and keeps no state between calls.
 */
package com.melnevo.index.external.input.external_storage;

import com.melnevo.index.external.ExternalStorageBackendOption;
import com.melnevo.index.external.GloballyEnforceDefaultStorageOption;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Looks up the currently configured {@link ExternalStorageBackend} for a
 * project, taking into account global configurations.
 */
public class StorageBackendLookup {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Checks project and global configurations for the configured {@link ExternalStorageBackend}.
     * Returns an empty optional if no backend is configured or it cannot be accessed.
     */
    public static Optional<ExternalStorageBackend> selectStorageBackend(GlobalStorageSystem globalStorage,
                                                                        ProjectStorageSystem projectStorage
    ) throws StorageException {
        // An empty name means neither the global default nor the project names a backend, so the
        // backend index is never opened.
        Optional<String> name = selectExternalStorageBackendName(globalStorage, projectStorage);
        if (name.isEmpty()) {
            return Optional.empty();
        }
        Optional<ExternalStorageBackend> externalStorageBackend =
                globalStorage.openGlobalIndex(ExternalStorageBackendIndex.class).getExternalStorageBackend(name.get());
        // The warning logs the name that was looked up, which can differ from the project's own
        // setting when the global default is enforced or used as a fallback.
        if (externalStorageBackend.isEmpty()) {
            // The configuration is loaded on this path only to get the project's public id for the
            // warning.
            ProjectConfiguration projectConfiguration = loadProjectConfiguration(projectStorage);
            LOGGER.warn("Failed to load external storage backend '{}' for project '{}'.",
                    name.get(),
                    projectConfiguration.getPrimaryPublicId());
        }
        return externalStorageBackend;
    }

    /**
     * Precedence: if enforcement is on, the global default wins even when it is empty. Otherwise a
     * non-null project setting wins and the global default is the fallback. Example: project "b1",
     * default "d", no enforcement gives "b1"; project null gives "d"; enforcement on gives "d".
     */
    private static Optional<String> selectExternalStorageBackendName(GlobalStorageSystem globalStorage,
                                                                     ProjectStorageSystem projectStorage) throws StorageException {
        ServerOptionIndex serverOptionIndex = globalStorage.openGlobalIndex(ServerOptionIndex.class);
        // Read before the enforcement check because both return paths below can use it.
        Optional<String> globalDefault = getGlobalDefaultStorageBackend(serverOptionIndex);
        if (forceGlobalDefaultOption(serverOptionIndex)) {
            return globalDefault;
        }
        String projectSetting = loadProjectConfiguration(projectStorage).getExternalStorageBackend();
        return Optional.ofNullable(projectSetting).or(() -> globalDefault);
    }

    private static Optional<String> getGlobalDefaultStorageBackend(ServerOptionIndex optionIndex) throws StorageException {
        // A null field in the option maps to an empty Optional, which means no global default is
        // configured.
        return Optional.ofNullable(ServerOptionRegistry.getInstance().getOption(
                "server",
                "default-external-storage-backend",
                null,
                ExternalStorageBackendOption.class,
                optionIndex
        ).defaultExternalStorageBackend);
    }

    private static boolean forceGlobalDefaultOption(ServerOptionIndex optionIndex) throws StorageException {
        return ServerOptionRegistry.getInstance().getOption(
                "server",
                "enforce-global-default-storage",
                null,
                GloballyEnforceDefaultStorageOption.class,
                optionIndex
        ).enforceDefaultGlobally;
    }

    /**
     * Reads ProjectConfiguration from the project's MetaIndex. It is used both for the project's
     * own backend setting and for the public id in the warning.
     */
    private static ProjectConfiguration loadProjectConfiguration(ProjectStorageSystem projectStorage)
            throws StorageException {
        return projectStorage.openProjectIndex(MetaIndex.class, null).getValue(ProjectConfiguration.class);
    }


    /**
     * A private constructor stops instantiation; callers use the static selectStorageBackend.
     */
    private StorageBackendLookup() {
    }

}
