package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Index of the {@link TokenElementInfo}s (the contents of source files, with tokens and shallow entities) by uniform
 * path. The values are stored in the compact format of {@link TokenElementSerializationUtils}.
 */
@Index(name = TokenElementIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class TokenElementIndex extends ValueIndexBase<TokenElementInfo> implements IProjectIndexWithDynamicName {

	/** The name of the index. */
	public static final String INDEX_NAME = "content";

	/** Constructor. */
	public TokenElementIndex(IStore store) {
		super(store);
	}

	/** Returns the info of the uniform path, or {@code null} if there is none. */
	public TokenElementInfo getValue(UniformPath uniformPath) throws StorageException {
		return getValue(uniformPath.toString());
	}

	/** Returns the infos of the uniform paths, in their order ({@code null} for paths without info). */
	public List<TokenElementInfo> getValuesForUniformPaths(List<UniformPath> uniformPaths) throws StorageException {
		List<String> keys = new ArrayList<>(uniformPaths.size());
		for (UniformPath uniformPath : uniformPaths) {
			keys.add(uniformPath.toString());
		}
		return getValues(keys);
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] valueToByteArray(TokenElementInfo value) throws StorageException {
		return TokenElementSerializationUtils.serializeTokenElementInfo(value);
	}

	/** {@inheritDoc} */
	@Override
	protected TokenElementInfo byteArrayToValue(byte[] bytes) throws StorageException {
		return TokenElementSerializationUtils.deserializeTokenElementInfo(bytes);
	}
}
