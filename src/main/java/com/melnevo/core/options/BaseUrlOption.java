package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The URL under which the Melnevo instance is reachable from outside, e.g. for links that are posted to external
 * systems (pull request annotations, web hooks).
 */
public class BaseUrlOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Name of the option. */
	public static final String OPTION_NAME = "base-url";

	/** Description of the option. */
	public static final String OPTION_DESCRIPTION = "Melnevo base URL";

	/** The base URL of this instance. */
	@JsonProperty("url")
	@AOptionFieldDescription(description = "The URL under which this Melnevo instance is reachable, e.g. https://melnevo.example.com/")
	public String url = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		if (StringUtils.isEmpty(url)) {
			return null;
		}
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			return "The base URL must start with http:// or https://";
		}
		return null;
	}

	/**
	 * Returns the configured base URL (always ending with a slash) from the given global storage system or
	 * <code>null</code> if none is configured.
	 */
	public static String getBaseUrl(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		return getBaseUrl(IndexUtils.openServerOptionIndex(globalStorageSystem));
	}

	/**
	 * Returns the configured base URL (always ending with a slash) from the given option index or <code>null</code>
	 * if none is configured. The index is not closed.
	 */
	public static String getBaseUrl(ServerOptionIndex optionIndex) throws StorageException {
		BaseUrlOption option = ServerOptionRegistry.getInstance().getServerOption(OPTION_NAME, BaseUrlOption.class,
				optionIndex);
		if (option == null || StringUtils.isEmpty(option.url)) {
			return null;
		}
		return StringUtils.ensureEndsWith(option.url.trim(), "/");
	}
}
