/*
 * Resolves a stack frame to a uniform path by building a candidate path from the frame's class
 * name and source file name, then asking the path lookup index for its best match. A frame without
 * a location, a storage failure or no match all give an empty result.
 */
package org.solmerio.engine.index.stacktrace.resolver;

import java.util.Optional;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.shared.stacktrace.component.StackFrame;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.logging.SimpleLogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Responsible for resolving paths to uniform paths.
 */
public class UniformPathResolver {

	/** The path lookup index */
	private final PathLookupIndex pathLookupIndex;

	/** Create resolver */
	public UniformPathResolver(PathLookupIndex pathLookupIndex) {
		this.pathLookupIndex = pathLookupIndex;
	}

	/** Resolves a {@link StackFrame} to a {@link UniformPath}, if possible. */
	public Optional<UniformPath> resolveFileName(StackFrame stackFrame) {
		// The source file name comes from the location, so without one there is nothing to build a
		// path from.
		if (stackFrame.getLocation() == null) {
			return Optional.empty();
		}

		StringBuilder stringBuilder = new StringBuilder();
		// For example, class a.b.C becomes a/b/C; the part after the last slash is then replaced
		// by the source file name.
		String classNameAsPath = stackFrame.getClassName().replace('.', '/');
		stringBuilder.append(StringUtils.removeLastPart(classNameAsPath, '/'));
		stringBuilder.append('/');
		stringBuilder.append(stackFrame.getLocation().getFileName());

		Optional<String> foundPath;
		try {
			foundPath = pathLookupIndex.lookupBestMatchForPath(stringBuilder.toString());
		} catch (StorageException e) {
			// Storage errors are logged and treated as no match, so callers never see the
			// exception.
			new SimpleLogger().error("Storage exception while looking up uniform path.", e);
			return Optional.empty();
		}

		if (foundPath.isPresent()) {
			String[] segments = UniformPathUtils.splitPath(foundPath.get());
			return Optional.of(UniformPath.of(segments));
		}

		return Optional.empty();
	}

}
