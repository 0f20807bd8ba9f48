package org.solmerio.lib.commons.uniformpath;

import java.util.List;

import org.solmerio.lib.commons.collections.PairList;

/**
 * Converts between uniform paths in their string form, as older code and stored data use them,
 * and {@link UniformPath} objects.
 */
public class UniformPathCompatibilityUtil {

	/**
	 * Converts the string form of a uniform path into a {@link UniformPath}. The type is taken
	 * from the first segment; paths without a type prefix are code paths.
	 */
	public static UniformPath convert(String uniformPath) {
		return UniformPath.parse(uniformPath);
	}

	/**
	 * Converts the string form of a uniform path into a {@link UniformPath} of the given type. A
	 * leading prefix segment of that type is dropped; all other segments lie below the type's root.
	 */
	public static UniformPath convert(UniformPath.EType type, String uniformPath) {
		List<String> segments = UniformPath.splitEscaped(uniformPath);
		segments.removeIf(String::isEmpty);
		if (!segments.isEmpty() && type != UniformPath.EType.CODE && segments.get(0).equals(type.getPrefix())) {
			segments.remove(0);
		}
		return UniformPath.of(type, segments);
	}

	/** Returns a new pair list with the uniform paths converted to their string form. */
	public static <T> PairList<String, T> convertPairList(PairList<UniformPath, T> uniformPathsAndValues) {
		return uniformPathsAndValues.mapFirst(UniformPath::toString);
	}
}
