package org.solmerio.engine.index.option;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Shadow mode: the instance analyzes as usual but does not interact with external systems (no
 * votes or comments on code reviews, no synchronization with SAP systems, no usage data). Used e.g.
 * for an instance restored from a backup next to the original one.
 */
@OptionCategory(category = EOptionCategory.SERVER)
public class ShadowModeOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of the option. */
	public static final String OPTION_NAME = "ts.shadow-mode";

	/** Whether the shadow mode is enabled. */
	@JsonProperty("enabled")
	@AOptionFieldDescription(description = "Shadow mode (no interaction with external systems)")
	public boolean enabled = false;

	/** Returns whether the shadow mode is enabled in the instance of the given global storage system. */
	public static boolean isShadowModeEnabled(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		ShadowModeOption option = ServerOptionRegistry.getInstance().getServerOption(OPTION_NAME,
				ShadowModeOption.class, globalStorageSystem.openGlobalIndex(ServerOptionIndex.class));
		return option != null && option.enabled;
	}
}
