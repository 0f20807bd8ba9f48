package com.melnevo.index.testgap.trend;

import com.melnevo.index.testgap.MethodLocation;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Adjusts the per-commit updates of a TGA trend for requests on an architecture path, whose files come from the
 * mapping of architecture components to code files.
 */
public interface IArchitectureTgaTrendAdjuster {

	/** Returns the files that need to be recalculated for the trend, out of the files a commit touched. */
	List<String> adjustFilesThatNeedToBeRecalculated(List<String> touchedFiles) throws StorageException;

	/** Removes the data of the files that are no longer mapped to the architecture path from the trend cache. */
	void invalidateFilesRemovedFromTheArchitecture() throws StorageException;

	/** Returns the newly covered methods that need an update in the trend cache. */
	Set<MethodLocation> filterTouchedMethodsThatNeedNoUpdate(Set<MethodLocation> touchedMethods)
			throws StorageException;
}
