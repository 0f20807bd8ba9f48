package org.solmerio.engine.index.option;

import java.util.Map;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Registry for all server options. */
public class ServerOptionRegistry extends OptionRegistryBase {

	/** Server option category. */
	public static final String SERVER_OPTION_CATEGORY = "server";

	/** The singleton instance. */
	private static ServerOptionRegistry instance;

	/** Returns the singleton instance. */
	public static synchronized ServerOptionRegistry getInstance() {
		// Created lazily. The synchronized method ensures concurrent first calls share one
		// instance.
		if (instance == null) {
			instance = new ServerOptionRegistry();
		}
		return instance;
	}

	/**
	 * Returns a server multi-option by name and selector or <code>null</code> if
	 * unset.
	 */
	public <T extends IOption> T getServerMultiOption(String optionName, String multiOptionSelector,
			Class<T> expectedClass, ServerOptionIndex index) throws StorageException {
		return super.getOption(SERVER_OPTION_CATEGORY, optionName, multiOptionSelector, expectedClass, index);
	}

	/**
	 * Retrieves all server multi-options for the given option name.
	 * 
	 * @param optionName
	 *            Server option name.
	 */
	public static Map<String, IOption> getServerMultiOptionAll(String optionName, ServerOptionIndex index)
			throws StorageException {
		// This is a plain prefix match on "server:" plus the name, so a longer option name with
		// the same start is also returned. Map keys are the index keys as stored.
		PairList<String, IOption> optionList = index
				.getEntriesStartingWith(SERVER_OPTION_CATEGORY + ":" + optionName);
		return optionList.toMap();
	}

	/** Returns all server options whose name starts with the given prefix. */
	public Map<String, IOption> getServerOptions(String optionNamePrefix, ServerOptionIndex index)
			throws StorageException {
		// The prefix is matched the same way, so an empty prefix selects every server option.
		return super.getOptions(SERVER_OPTION_CATEGORY + ":" + optionNamePrefix, index, false);
	}

	/** Returns the server option with the given name. */
	public <T extends IOption> T getServerOption(String optionName, Class<T> expectedClass,
			ServerOptionIndex serverOptionIndex) throws StorageException {
		// A null selector reads the plain option, not a multi-option entry.
		return super.getOption(SERVER_OPTION_CATEGORY, optionName, null, expectedClass, serverOptionIndex);
	}

	/** Returns all server option values. */
	public static Map<String, IOption> getAllServerOptions(StorageLayer storageLayer) throws StorageException {
		// The cast relies on openGlobalIndex returning an instance of the requested class.
		ServerOptionIndex optionIndex = (ServerOptionIndex) storageLayer.openGlobalIndex(ServerOptionIndex.class, null);
		return getInstance().getOptions(SERVER_OPTION_CATEGORY, optionIndex);
	}

}
