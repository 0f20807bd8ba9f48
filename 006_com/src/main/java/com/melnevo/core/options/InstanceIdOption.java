package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;

/** The id identifying a Melnevo instance. */
public class InstanceIdOption implements IOption {

	/**
	 * Changing this breaks reading option instances that were stored with Java serialization under
	 * the current value.
	 */
	private static final long serialVersionUID = 1L;

	/** Name of the option. */
	public static final String OPTION_NAME = "instance-id";

	/** Description for the option. */
	public static final String OPTION_DESCRIPTION = "Melnevo instance id";

	/** The unique identifier of the Melnevo instance. */
	@JsonProperty("id")
	@AOptionFieldDescription(description = "The unique id of the Melnevo instance.")
	public String id = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		return null;
	}

	/**
	 * Opens the given global storage system and gets the ID of the Melnevo instance.
	 * 
	 * @return the ID
	 * @throws StorageException
	 *             if the storage system could not be opened, or the option could not be read.
	 */
	public static String getId(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(globalStorageSystem);
		return getId(optionIndex);
	}

	/**
	 * Gets the ID for from the option index. The index is not closed when this method returns.
	 * 
	 * @return the ID.
	 * @throws StorageException
	 *             if loading the option failed
	 */
	public static String getId(ServerOptionIndex optionIndex) throws StorageException {
		InstanceIdOption option = ServerOptionRegistry.getInstance()
				.getOption("server",
						InstanceIdOption.OPTION_NAME, null,
						InstanceIdOption.class, optionIndex);
		// A missing option yields null, while a stored option with the default id yields "", so
		// callers must handle both.
		if (option == null) {
			return null;
		}

		return option.id;
	}

	/**
	 * Ensures that Melnevo has a storage ID. If none is present, it is newly generated and stored in the database.
	 * 
	 * @param storageLayer
	 *            the global storage layer.
	 * @throws StorageException
	 *             if accessing the storage failed.
	 */
	public static void ensureIdPresent(StorageLayer storageLayer) throws StorageException {
		ServerOptionIndex optionIndex = storageLayer.openGlobalIndex(ServerOptionIndex.class);
		// isEmpty treats both null (nothing stored) and "" (the field default) as absent. A stored
		// option with an empty id is therefore replaced too.
		if (StringUtils.isEmpty(getId(optionIndex))) {
			InstanceIdOption idOption = new InstanceIdOption();
			// Produces a random 36-character id such as 123e4567-e89b-12d3-a456-426614174000, so
			// the id is generated once and then kept.
			idOption.id = UUID.randomUUID().toString();
			ServerOptionRegistry.getInstance().putOption("server",
					InstanceIdOption.OPTION_NAME, null,
					idOption, optionIndex);
		}
	}

}
