package com.melnevo.index.testgap;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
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
}
