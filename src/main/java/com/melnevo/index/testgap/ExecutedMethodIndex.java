package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores which methods of a project have been executed (e.g. by tests), by method entry key (see
 * {@link #makeMethodEntryKey(String, AssociatedMethodInfo)}). Other projects use this index for cross annotation:
 * a method counts as executed if its own entry key or one of its cross annotation keys is stored here. Not branched:
 * other projects read it without knowing a branch.
 */
@Index(name = ExecutedMethodIndex.INDEX_NAME)
public class ExecutedMethodIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "tga-executed-methods";

	/** Constructor. */
	public ExecutedMethodIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the entry key of the given method under the given uniform path: the uniform path and the region of
	 * the method.
	 */
	public static String makeMethodEntryKey(String uniformPath, AssociatedMethodInfo methodInfo) {
		return MethodInfoIndex.makeKeyFromPathAndRegion(uniformPath, methodInfo.getAssociatedRegion());
	}

	/** Returns whether the method or one of its cross annotation keys is marked as executed in this index. */
	public boolean isMethodExecuted(AssociatedMethodInfo methodInfo) throws StorageException {
		List<String> keys = new ArrayList<>();
		keys.add(makeMethodEntryKey(methodInfo.getUniformPath(), methodInfo));
		keys.addAll(methodInfo.getCrossAnnotationKeys());
		for (byte[] value : store.getWithStrings(keys)) {
			if (value != null) {
				return true;
			}
		}
		return false;
	}

	/** Marks the methods of the given entry keys as executed. */
	public void setExecuted(Collection<String> methodEntryKeys) throws StorageException {
		PairList<String, byte[]> entries = new PairList<>();
		methodEntryKeys.forEach(key -> entries.add(key, new byte[] { 1 }));
		store.putWithStrings(entries);
	}
}
