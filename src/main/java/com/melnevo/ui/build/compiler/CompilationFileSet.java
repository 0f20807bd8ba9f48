package com.melnevo.ui.build.compiler;

import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.melnevo.ui.build.module.EJavaScriptFileType;
import com.melnevo.ui.build.module.JavaScriptFile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.lib.commons.collections.ListMap;

/** All JavaScript files available for compilation, by type. */
public class CompilationFileSet {

	/** The files by type. */
	private final ListMap<EJavaScriptFileType, JavaScriptFile> filesByType;

	/** Constructor. */
	public CompilationFileSet(ListMap<EJavaScriptFileType, JavaScriptFile> filesByType) {
		this.filesByType = filesByType;
	}

	/** Returns the files of the given type (empty list if there are none). */
	public List<JavaScriptFile> getFiles(EJavaScriptFileType type) {
		return filesByType.getCollectionOrEmpty(type);
	}

	/**
	 * Returns a checksum over all files (names and contents) and the given compiler configuration. Equal checksums
	 * mean that a compilation would yield the same result.
	 */
	public String getChecksum(ClosureCompilerConfigurationBase configuration) {
		List<JavaScriptFile> files = new ArrayList<>(filesByType.getValues());
		files.sort(Comparator.comparing(JavaScriptFile::getName));
		Hasher hasher = Hashing.sha256().newHasher();
		hasher.putString(configuration.getIdentifier(), StandardCharsets.UTF_8);
		for (JavaScriptFile file : files) {
			hasher.putString(file.getType().name(), StandardCharsets.UTF_8);
			hasher.putString(file.getName(), StandardCharsets.UTF_8);
			hasher.putString(file.getContent(), StandardCharsets.UTF_8);
		}
		return hasher.hash().toString();
	}
}
