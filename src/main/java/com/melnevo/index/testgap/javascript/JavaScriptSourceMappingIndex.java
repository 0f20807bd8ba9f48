package com.melnevo.index.testgap.javascript;

import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMap;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stores the source maps of generated JavaScript files by application version and generated file name.
 */
@Index(name = JavaScriptSourceMappingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED })
public class JavaScriptSourceMappingIndex extends SerializationBasedValueIndexBase<JavaScriptSourceMap>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "javascript-source-mapping";

	/** Separates version and file name in the keys. */
	private static final String KEY_SEPARATOR = "#!#";

	/** Constructor. */
	public JavaScriptSourceMappingIndex(IStore store) {
		super(store);
	}

	/** Stores the source map of the given generated file of the given application version. */
	public void putMapping(String version, String generatedFileName, JavaScriptSourceMap sourceMap)
			throws StorageException {
		setValue(makeKey(version, generatedFileName), sourceMap);
	}

	/** Returns the source map of the given generated file of the given application version, or {@code null}. */
	public JavaScriptSourceMap getSourceMap(String version, String generatedFileName) throws StorageException {
		return getValue(makeKey(version, generatedFileName));
	}

	/** Returns the key of the given generated file of the given version. */
	private static String makeKey(String version, String generatedFileName) {
		return version + KEY_SEPARATOR + generatedFileName;
	}
}
