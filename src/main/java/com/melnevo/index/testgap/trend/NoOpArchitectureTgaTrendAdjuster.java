package com.melnevo.index.testgap.trend;

import com.melnevo.index.testgap.MethodLocation;

import java.util.List;
import java.util.Set;

/** The {@link IArchitectureTgaTrendAdjuster} for requests that are not on an architecture path: changes nothing. */
public class NoOpArchitectureTgaTrendAdjuster implements IArchitectureTgaTrendAdjuster {

	/** {@inheritDoc} */
	@Override
	public List<String> adjustFilesThatNeedToBeRecalculated(List<String> touchedFiles) {
		return touchedFiles;
	}

	/** {@inheritDoc} */
	@Override
	public void invalidateFilesRemovedFromTheArchitecture() {
		// Nothing is mapped, so nothing is removed.
	}

	/** {@inheritDoc} */
	@Override
	public Set<MethodLocation> filterTouchedMethodsThatNeedNoUpdate(Set<MethodLocation> touchedMethods) {
		return touchedMethods;
	}
}
