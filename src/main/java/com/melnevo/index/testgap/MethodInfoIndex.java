package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Stores the {@link MethodInfo}s of all methods of a project for test gap analysis, as one
 * {@link MethodInfoContainer} per file keyed by the uniform path of the file. A single method is identified by a
 * method key made of its uniform path and region (see {@link #makeKeyFromPathAndRegion(String, OffsetBasedRegion)}).
 */
@Index(name = MethodInfoIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class MethodInfoIndex extends SerializationBasedValueIndexBase<MethodInfoContainer> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "tga-method-info";

	/** Separator between uniform path and region in a method key. */
	private static final String KEY_SEPARATOR = "#!#";

	/** Separator between start and end offset of the region in a method key. */
	private static final String REGION_SEPARATOR = "-";

	/** Constructor. */
	public MethodInfoIndex(IStore store) {
		super(store);
	}

	/** Creates the method key for the method with the given uniform path and region, e.g. {@code src/A.java#!#10-42}. */
	public static String makeKeyFromPathAndRegion(String uniformPath, OffsetBasedRegion region) {
		return new MethodLocation(uniformPath, region).toIndexKey();
	}

	/** Returns the uniform path and region of the given method key. */
	public static Pair<String, OffsetBasedRegion> getUniformPathAndRegion(String methodKey) {
		int separatorIndex = methodKey.lastIndexOf(KEY_SEPARATOR);
		if (separatorIndex < 0) {
			throw new IllegalArgumentException("Not a method key: " + methodKey);
		}
		String regionPart = methodKey.substring(separatorIndex + KEY_SEPARATOR.length());
		int regionSeparatorIndex = regionPart.indexOf(REGION_SEPARATOR);
		if (regionSeparatorIndex < 0) {
			throw new IllegalArgumentException("Not a method key: " + methodKey);
		}
		try {
			int start = Integer.parseInt(regionPart.substring(0, regionSeparatorIndex));
			int end = Integer.parseInt(regionPart.substring(regionSeparatorIndex + REGION_SEPARATOR.length()));
			return new Pair<>(methodKey.substring(0, separatorIndex), new OffsetBasedRegion(start, end));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Not a method key: " + methodKey, e);
		}
	}

	/** Returns the uniform path of the given method key. */
	public static String getUniformPath(String methodKey) {
		return getUniformPathAndRegion(methodKey).getFirst();
	}

	/** Returns the region of the given method key. */
	public static OffsetBasedRegion getRegion(String methodKey) {
		return getUniformPathAndRegion(methodKey).getSecond();
	}

	/** Returns the info of the method with exactly the given uniform path and region, or <code>null</code>. */
	public MethodInfo getMethodInfo(String uniformPath, OffsetBasedRegion region) throws StorageException {
		MethodInfoContainer container = getValue(uniformPath);
		if (container == null) {
			return null;
		}
		return container.getMethodInfo(region);
	}

	/** Returns the infos of all methods in the files with the given uniform paths. */
	public List<AssociatedMethodInfo> getAssociatedMethodInfosForExactPaths(List<String> uniformPaths)
			throws StorageException {
		List<MethodInfoContainer> containers = getValues(uniformPaths);
		List<AssociatedMethodInfo> result = new ArrayList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			addAllMethodInfos(uniformPaths.get(i), containers.get(i), result);
		}
		return result;
	}

	/** Returns the infos of all methods in files whose uniform path starts with the given prefix. */
	public List<AssociatedMethodInfo> getMethodInfosForPathPrefix(String uniformPathPrefix) throws StorageException {
		PairList<String, MethodInfoContainer> entries = getEntriesStartingWith(uniformPathPrefix);
		List<AssociatedMethodInfo> result = new ArrayList<>();
		for (int i = 0; i < entries.size(); i++) {
			addAllMethodInfos(entries.getFirst(i), entries.getSecond(i), result);
		}
		return result;
	}

	/**
	 * Returns the infos of the methods with exactly the given uniform paths and regions. Methods that are not in the
	 * index are skipped.
	 */
	public List<AssociatedMethodInfo> getMethodInfosForExactPathsAndRegions(
			PairList<String, OffsetBasedRegion> pathsAndRegions) throws StorageException {
		List<String> uniformPaths = pathsAndRegions.extractFirstList();
		List<MethodInfoContainer> containers = getValues(uniformPaths);
		List<AssociatedMethodInfo> result = new ArrayList<>();
		for (int i = 0; i < pathsAndRegions.size(); i++) {
			MethodInfoContainer container = containers.get(i);
			if (container == null) {
				continue;
			}
			OffsetBasedRegion region = pathsAndRegions.getSecond(i);
			MethodInfo methodInfo = container.getMethodInfo(region);
			if (methodInfo != null) {
				result.add(new AssociatedMethodInfo(methodInfo, uniformPaths.get(i), region));
			}
		}
		return result;
	}

	/** Adds the infos of all methods in the container (if any) with the given uniform path to the result. */
	private static void addAllMethodInfos(String uniformPath, MethodInfoContainer container,
			List<AssociatedMethodInfo> result) {
		if (container == null) {
			return;
		}
		List<OffsetBasedRegion> regions = new ArrayList<>(container.keySet());
		Collections.sort(regions, (first, second) -> first.getStart() != second.getStart()
				? Integer.compare(first.getStart(), second.getStart())
				: Integer.compare(first.getEnd(), second.getEnd()));
		for (OffsetBasedRegion region : regions) {
			result.add(new AssociatedMethodInfo(container.getMethodInfo(region), uniformPath, region));
		}
	}
}
