package org.solmerio.engine.index.dependencies.cs;

import java.util.Collection;
import java.util.Set;

import org.solmerio.engine.index.dependencies.IProjectModuleAnalyzer;

/** Recognizes the project files of Visual Studio (e.g. <code>.csproj</code>) as project modules. */
public class VisualStudioProjectModuleAnalyzer implements IProjectModuleAnalyzer {

	/** The extensions of Visual Studio project files. */
	private static final Set<String> PROJECT_FILE_EXTENSIONS = Set.of(".csproj", ".vbproj", ".vcxproj", ".fsproj");

	/** {@inheritDoc} */
	@Override
	public Collection<String> filterKeys(Set<String> keys) {
		return keys.stream().filter(key -> PROJECT_FILE_EXTENSIONS.stream().anyMatch(key.toLowerCase()::endsWith))
				.toList();
	}
}
