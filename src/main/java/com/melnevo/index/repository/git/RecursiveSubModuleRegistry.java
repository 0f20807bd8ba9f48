package com.melnevo.index.repository.git;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Registry that opens the sub-modules of a repository as listed in the ".gitmodules" file of a commit; a relative
 * sub-module URL is resolved against the location of the repository. Each sub-module repository is opened once.
 */
public class RecursiveSubModuleRegistry implements ISubModuleRegistry {

	/** The repository whose sub-modules are registered. */
	private final GitRepositoryBase parent;

	/** The opened sub-module repositories by location. */
	private final Map<URI, GitSubModuleRepository> subModulesByLocation = new HashMap<>();

	/** Constructor. */
	public RecursiveSubModuleRegistry(GitRepositoryBase parent) {
		this.parent = parent;
	}

	/** {@inheritDoc} */
	@Override
	public Optional<GitRepositoryBase> getSubModule(RevCommit commit, String path) throws RepositoryException {
		Optional<URI> location = getSubModuleLocation(commit, path);
		if (location.isEmpty()) {
			return Optional.empty();
		}
		GitSubModuleRepository subModule = subModulesByLocation.get(location.get());
		if (subModule == null) {
			subModule = new GitSubModuleRepository(parent.connection, location.get(), parent.cancelable);
			subModulesByLocation.put(location.get(), subModule);
		}
		return Optional.of(subModule);
	}

	/** Returns the location of the sub-module at the path as given in the ".gitmodules" file of the commit. */
	private Optional<URI> getSubModuleLocation(RevCommit commit, String path) throws RepositoryException {
		try {
			TreeWalk treeWalk = TreeWalk.forPath(parent.getRepository(), ".gitmodules", commit.getTree());
			if (treeWalk == null) {
				return Optional.empty();
			}
			Config config = new Config();
			config.fromText(new String(parent.getRepository().open(treeWalk.getObjectId(0)).getBytes(),
					StandardCharsets.UTF_8));
			for (String name : config.getSubsections("submodule")) {
				if (path.equals(config.getString("submodule", name, "path"))) {
					String url = config.getString("submodule", name, "url");
					if (url == null) {
						return Optional.empty();
					}
					if (url.startsWith("./") || url.startsWith("../")) {
						String base = parent.getLocation().toString();
						return Optional.of(new URI(base.endsWith("/") ? base : base + "/").resolve(url));
					}
					if (url.matches("[^/:@]+@[^/:]+:.*")) {
						return Optional.of(new URI("ssh://" + url.replaceFirst(":/?", "/")));
					}
					return Optional.of(new URI(url));
				}
			}
			return Optional.empty();
		} catch (IOException | ConfigInvalidException | URISyntaxException e) {
			throw new RepositoryException("Could not read the sub-modules of commit " + commit.getName(), e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		subModulesByLocation.values().forEach(GitRepositoryBase::close);
	}
}
