package org.solmerio.engine.index.option;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * How users can contact the administrators of the instance (a URL or e-mail address), shown e.g. on
 * the login page.
 */
@OptionCategory(category = EOptionCategory.SERVER)
public class AdminContactUrlOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of the option. */
	public static final String OPTION_NAME = "admin.contact-url";

	/** The contact information. */
	@JsonProperty("contactInformation")
	@AOptionFieldDescription(description = "Contact information of the administrators (URL or e-mail address)")
	public String contactInformation = "";

	/** Returns the contact information of the administrators, or null if none is set. */
	public static String getAdministratorContactInformation(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		AdminContactUrlOption option = ServerOptionRegistry.getInstance().getServerOption(OPTION_NAME,
				AdminContactUrlOption.class, globalStorageSystem.openGlobalIndex(ServerOptionIndex.class));
		if (option == null || StringUtils.isEmpty(option.contactInformation)) {
			return null;
		}
		return option.contactInformation;
	}
}
