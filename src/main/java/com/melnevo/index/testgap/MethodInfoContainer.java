package com.melnevo.index.testgap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** The {@link MethodInfo}s of all methods of one file, by the region of the method in the file. */
public class MethodInfoContainer implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The method infos by region. */
	private final HashMap<OffsetBasedRegion, MethodInfo> methodInfos;

	/** Constructor. */
	public MethodInfoContainer(Map<OffsetBasedRegion, MethodInfo> methodInfos) {
		this.methodInfos = new HashMap<>(methodInfos);
	}

	/** Returns the regions of all methods of the file. */
	public Set<OffsetBasedRegion> keySet() {
		return Collections.unmodifiableSet(methodInfos.keySet());
	}

	/** Returns the method info of the method with exactly the given region, or <code>null</code>. */
	public MethodInfo getMethodInfo(OffsetBasedRegion region) {
		return methodInfos.get(region);
	}

	/**
	 * Returns the regions of the methods by method name, each list in the order of the methods in the file: the n-th
	 * method of a name in one version of the file is matched with the n-th method of that name in the next.
	 */
	public Map<String, List<OffsetBasedRegion>> getRegionsByName() {
		List<OffsetBasedRegion> regions = new ArrayList<>(methodInfos.keySet());
		regions.sort(Comparator.comparingInt(OffsetBasedRegion::getStart));
		Map<String, List<OffsetBasedRegion>> regionsByName = new HashMap<>();
		regions.forEach(region -> regionsByName
				.computeIfAbsent(methodInfos.get(region).getMethodName(), name -> new ArrayList<>()).add(region));
		return regionsByName;
	}
}
