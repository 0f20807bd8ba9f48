package org.solmerio.engine.index.resource;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the raw contents of binary files (e.g. Simulink models) by uniform path. */
@Index(name = BinaryElementIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class BinaryElementIndex extends ValueIndexBase<byte[]> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "binary-content";

	/** Constructor. */
	public BinaryElementIndex(IStore store) {
		super(store);
	}

	/** The content is stored as is. */
	@Override
	protected byte[] valueToByteArray(byte[] value) {
		return value;
	}

	/** The content is stored as is. */
	@Override
	protected byte[] byteArrayToValue(byte[] bytes) {
		return bytes;
	}
}
