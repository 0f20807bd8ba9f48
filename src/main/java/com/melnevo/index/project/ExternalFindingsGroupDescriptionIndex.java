package com.melnevo.index.project;

import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stores the user-defined descriptions of external findings and the groups they belong to, per analysis tool. The
 * methods without tool refer to the {@link EAnalysisTool#CUSTOM custom} tool.
 */
@Index(name = ExternalFindingsGroupDescriptionIndex.INDEX_NAME, options = { EStorageOption.BACKUP })
public class ExternalFindingsGroupDescriptionIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "external-findings-groups-descriptions";

	/** Prefix of the keys of the descriptions. */
	private static final String DESCRIPTIONS_PREFIX = "descriptions#";

	/** Prefix of the keys of the groups. */
	private static final String GROUPS_PREFIX = "groups#";

	/** Constructor. */
	public ExternalFindingsGroupDescriptionIndex(IStore store) {
		super(store);
	}

	/** Stores the finding descriptions of the custom tool, replacing the stored ones. */
	public void storeDescriptions(List<ExternalFindingsDescription> descriptions) throws StorageException {
		storeDescriptions(descriptions, EAnalysisTool.CUSTOM);
	}

	/** Stores the finding descriptions of the given tool, replacing the stored ones. */
	public void storeDescriptions(List<ExternalFindingsDescription> descriptions, EAnalysisTool tool)
			throws StorageException {
		write(DESCRIPTIONS_PREFIX, tool, new ArrayList<>(descriptions));
	}

	/** Returns the finding descriptions of the custom tool. */
	public List<ExternalFindingsDescription> getDescriptions() throws StorageException {
		return read(DESCRIPTIONS_PREFIX, EAnalysisTool.CUSTOM);
	}

	/** Stores the finding groups of the custom tool, replacing the stored ones. */
	public void storeGroups(List<ExternalAnalysisGroup> groups) throws StorageException {
		storeGroups(groups, EAnalysisTool.CUSTOM);
	}

	/** Stores the finding groups of the given tool, replacing the stored ones. */
	public void storeGroups(List<ExternalAnalysisGroup> groups, EAnalysisTool tool) throws StorageException {
		write(GROUPS_PREFIX, tool, new ArrayList<>(groups));
	}

	/** Returns the finding groups of the custom tool. */
	public List<ExternalAnalysisGroup> getGroups() throws StorageException {
		return read(GROUPS_PREFIX, EAnalysisTool.CUSTOM);
	}

	/** Stores the given list under the key of the given kind and tool. */
	private <T extends Serializable> void write(String prefix, EAnalysisTool tool, ArrayList<T> values)
			throws StorageException {
		store.put(toKey(prefix, tool), SerializationUtils.serialize(values));
	}

	/** Reads the list stored under the key of the given kind and tool; empty if there is none. */
	private <T extends Serializable> List<T> read(String prefix, EAnalysisTool tool) throws StorageException {
		byte[] value = store.get(toKey(prefix, tool));
		if (value == null) {
			return new ArrayList<>();
		}
		return SerializationUtils.deserialize(value);
	}

	/** Returns the store key of the given kind and tool. */
	private static byte[] toKey(String prefix, EAnalysisTool tool) {
		return (prefix + tool.name()).getBytes(StandardCharsets.UTF_8);
	}
}
