package com.melnevo.index.gitbridge.abap.code_inspector;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.ZipToGitImporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Imports the SAP Code Inspector results of an export: the results of <code>X.abap</code> come as entry
 * <code>X.sci</code> and are stored beside the ABAP file; results missing from the export are removed.
 */
public class CodeInspectorGitImporter {

	/** The importer of the repository. */
	private final ZipToGitImporter zipImporter;

	/** The export being imported. */
	private final ZipFile zipFile;

	/** Constructor. */
	public CodeInspectorGitImporter(ZipToGitImporter zipImporter, ZipFile zipFile) {
		this.zipImporter = zipImporter;
		this.zipFile = zipFile;
	}

	/** Writes and stages (or removes) the results files of the given ABAP files. */
	public void updateCodeInspectorResultsFiles(List<String> elementPaths) throws GitBridgeException {
		List<String> added = new ArrayList<>();
		List<String> removed = new ArrayList<>();
		for (String path : elementPaths) {
			String resultsPath = StringUtils.stripSuffix(path, ".abap") + ".sci";
			ZipEntry entry = zipFile.getEntry(resultsPath);
			File target = new File(zipImporter.getWorkTree(), resultsPath);
			if (entry == null) {
				if (target.exists()) {
					removed.add(resultsPath);
				}
				continue;
			}
			try (InputStream in = zipFile.getInputStream(entry)) {
				FileSystemUtils.writeFileBinary(target, in.readAllBytes());
			} catch (IOException e) {
				throw new GitBridgeException("Cannot extract " + resultsPath, e);
			}
			added.add(resultsPath);
		}
		zipImporter.add(added);
		zipImporter.remove(removed);
	}
}
