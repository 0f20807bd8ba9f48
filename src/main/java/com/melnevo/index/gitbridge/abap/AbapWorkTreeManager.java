package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.ZipToGitImporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.jgit.lib.Constants;
import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Keeps track of the ABAP files in the work tree of the importer by their element, and writes, removes and moves
 * them, staging removals and moves.
 */
public class AbapWorkTreeManager {

	/** The importer whose work tree is managed. */
	private final ZipToGitImporter zipImporter;

	/** Logger. */
	private final ILogger logger;

	/** The work tree paths of the ABAP files by element. */
	private final Map<UniqueAbapElementName, String> elementPaths = new HashMap<>();

	/** Constructor; reads the ABAP files of the work tree. */
	public AbapWorkTreeManager(ZipToGitImporter zipImporter, ILogger logger) throws GitBridgeException {
		this.zipImporter = zipImporter;
		this.logger = logger;
		reset();
	}

	/** Reads the ABAP files of the work tree again. */
	public void reset() throws GitBridgeException {
		elementPaths.clear();
		Path root = zipImporter.getWorkTree().toPath();
		try (Stream<Path> files = Files.walk(root)) {
			files.filter(file -> file.toString().endsWith(AbapGitImporterUtils.ABAP_EXTENSION)
					&& !root.relativize(file).startsWith(Constants.DOT_GIT))
					.forEach(file -> register(root.relativize(file).toString().replace(File.separatorChar, '/')));
		} catch (IOException e) {
			throw new GitBridgeException("Cannot read work tree " + root, e);
		}
	}

	/** Records the ABAP file at the given path under its element. */
	private void register(String path) {
		try {
			elementPaths.put(AbapUtils.createElementNameFromPath(path), path);
		} catch (IllegalArgumentException e) {
			logger.warn("Not an ABAP element: " + path);
		}
	}

	/** Writes the ABAP files of the ZIP to the work tree (at transformed paths) and returns their paths. */
	public List<String> extractZipAndUpdateWorkTreeMap(ZipFile zipFile) throws GitBridgeException {
		List<String> paths = new ArrayList<>();
		for (ZipEntry entry : zipFile.stream().toList()) {
			if (entry.isDirectory() || !entry.getName().endsWith(AbapGitImporterUtils.ABAP_EXTENSION)) {
				continue;
			}
			String path = zipImporter.transformPath(entry.getName());
			try (InputStream in = zipFile.getInputStream(entry)) {
				FileSystemUtils.writeFileBinary(new File(zipImporter.getWorkTree(), path), in.readAllBytes());
			} catch (IOException e) {
				throw new GitBridgeException("Cannot extract " + entry.getName(), e);
			}
			register(path);
			paths.add(path);
		}
		return paths;
	}

	/** Returns the work tree paths of those given elements that are in the work tree. */
	public List<String> getWorkTreePaths(Set<UniqueAbapElementName> elements) {
		List<String> paths = new ArrayList<>();
		for (UniqueAbapElementName element : elements) {
			if (elementPaths.containsKey(element)) {
				paths.add(elementPaths.get(element));
			}
		}
		return paths;
	}

	/** Removes the given elements' files and stages that; returns the number of removed files. */
	public int removeElementsFromWorkTree(List<UniqueAbapElementName> elements) throws GitBridgeException {
		List<String> paths = new ArrayList<>();
		for (UniqueAbapElementName element : elements) {
			String path = elementPaths.remove(element);
			if (path != null) {
				paths.add(path);
			}
		}
		zipImporter.remove(paths);
		return paths.size();
	}

	/** Returns the elements in the work tree that match the given predicate of element and path. */
	public Set<UniqueAbapElementName> getElementsFromWorkTree(BiPredicate<UniqueAbapElementName, String> filter) {
		Set<UniqueAbapElementName> result = new HashSet<>();
		elementPaths.forEach((element, path) -> {
			if (filter.test(element, path)) {
				result.add(element);
			}
		});
		return result;
	}

	/** Moves the file of the given element from the move's source package path to its target path. */
	public void moveElement(ElementMove move, UniqueAbapElementName element) throws GitBridgeException {
		String path = elementPaths.get(element);
		if (path != null && move.getSourcePath() != null && move.getTargetPath() != null
				&& path.startsWith(move.getSourcePath() + "/")) {
			moveFile(element, path, move.getTargetPath() + path.substring(move.getSourcePath().length()));
		}
	}

	/** Moves all ABAP files below the source path to the destination path. */
	public void movePath(String sourcePath, String destinationPath) throws GitBridgeException {
		for (Map.Entry<UniqueAbapElementName, String> entry : new ArrayList<>(elementPaths.entrySet())) {
			if (entry.getValue().startsWith(sourcePath + "/")) {
				moveFile(entry.getKey(), entry.getValue(),
						destinationPath + entry.getValue().substring(sourcePath.length()));
			}
		}
	}

	/** Moves the file and stages the move. */
	private void moveFile(UniqueAbapElementName element, String path, String newPath) throws GitBridgeException {
		File target = new File(zipImporter.getWorkTree(), newPath);
		try {
			FileSystemUtils.ensureParentDirectoryExists(target);
			FileSystemUtils.renameFileTo(new File(zipImporter.getWorkTree(), path), target);
		} catch (IOException e) {
			throw new GitBridgeException("Cannot move " + path + " to " + newPath, e);
		}
		elementPaths.put(element, newPath);
		zipImporter.remove(List.of(path));
		zipImporter.add(List.of(newPath));
	}
}
