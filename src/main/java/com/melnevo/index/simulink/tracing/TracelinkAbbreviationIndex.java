package com.melnevo.index.simulink.tracing;

import java.util.Optional;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores, per Simulink model, the abbreviations used in trace links of generated code, e.g. {@code <lib>} in the link
 * {@code '<lib>/stl1/st1'}, with the path each abbreviation stands for. The key is
 * {@code modelName + SEPARATOR + abbreviation}, the value the path as UTF-8 bytes.
 */
@Index(name = TracelinkAbbreviationIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class TracelinkAbbreviationIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "tracelink-abbreviations";

	/** Separates model name and abbreviation in keys. */
	private static final String SEPARATOR = "\0";

	/** Constructor. */
	public TracelinkAbbreviationIndex(IStore store) {
		super(store);
	}

	/**
	 * Replaces the abbreviation at the start of the code link (written in angle brackets, e.g. {@code <lib>}) by the
	 * path it stands for in the given model. Returns empty if the abbreviation is not known for the model.
	 */
	public Optional<String> replaceAbbreviation(String codeLink, String modelName, String abbreviation)
			throws StorageException {
		byte[] value = store.getWithString(modelName + SEPARATOR + abbreviation);
		if (value == null) {
			return Optional.empty();
		}
		String abbreviatedPrefix = "<" + abbreviation + ">";
		String rest = codeLink;
		if (codeLink.startsWith(abbreviatedPrefix)) {
			rest = codeLink.substring(abbreviatedPrefix.length());
		}
		return Optional.of(StringUtils.bytesToString(value) + rest);
	}
}
