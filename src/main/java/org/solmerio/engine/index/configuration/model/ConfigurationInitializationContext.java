package org.solmerio.engine.index.configuration.model;

import java.util.Optional;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * What an analysis configuration or connector descriptor may access while it is initialized: the
 * global storage, the external credentials, the user on whose behalf it happens (if any) and why it
 * happens.
 */
public class ConfigurationInitializationContext {

	/** Why a configuration is initialized. */
	public enum EInitializationReason {

		/** A project is created or updated. */
		PROJECT_CREATION,

		/** A project is analyzed again. */
		PROJECT_REANALYSIS,

		/** A backup is imported. */
		BACKUP,

		/** Any other reason. */
		OTHER
	}

	/** The user on whose behalf the initialization happens, if any. */
	private final Optional<String> username;

	/** The global storage system. */
	private final SchemaAwareStorageSystem globalStorageSystem;

	/** Provides the external credentials. */
	private final IExternalCredentialsProvider credentialsProvider;

	/** Why the initialization happens. */
	private final EInitializationReason reason;

	/** The index layer, or null if the context was created from the global storage system alone. */
	private IndexLayer indexLayer;

	/** Constructor. */
	public ConfigurationInitializationContext(Optional<String> username,
			SchemaAwareStorageSystem globalStorageSystem, IExternalCredentialsProvider credentialsProvider,
			EInitializationReason reason) {
		this.username = username;
		this.globalStorageSystem = globalStorageSystem;
		this.credentialsProvider = credentialsProvider;
		this.reason = reason;
	}

	/** Constructor for an initialization without user for {@link EInitializationReason#OTHER} reasons. */
	public ConfigurationInitializationContext(SchemaAwareStorageSystem globalStorageSystem,
			IExternalCredentialsProvider credentialsProvider) {
		this(Optional.empty(), globalStorageSystem, credentialsProvider, EInitializationReason.OTHER);
	}

	/** Constructor for an initialization through the given index layer. */
	public ConfigurationInitializationContext(Optional<String> username, IndexLayer indexLayer,
			IExternalCredentialsProvider credentialsProvider, EInitializationReason reason) throws StorageException {
		this(username, indexLayer.openGlobalStorageSystem(), credentialsProvider, reason);
		this.indexLayer = indexLayer;
	}

	/** Constructor for an initialization through the given index layer without user for other reasons. */
	public ConfigurationInitializationContext(IndexLayer indexLayer, IExternalCredentialsProvider credentialsProvider)
			throws StorageException {
		this(Optional.empty(), indexLayer, credentialsProvider, EInitializationReason.OTHER);
	}

	/** Returns the index layer, or null if the context was created from the global storage system alone. */
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/** Returns the user on whose behalf the initialization happens, if any. */
	public Optional<String> getUsername() {
		return username;
	}

	/** Returns the global storage system. */
	public SchemaAwareStorageSystem getGlobalStorageSystem() {
		return globalStorageSystem;
	}

	/** Returns the provider of the external credentials. */
	public IExternalCredentialsProvider getCredentialsProvider() {
		return credentialsProvider;
	}

	/** Returns why the initialization happens. */
	public EInitializationReason getReason() {
		return reason;
	}
}
