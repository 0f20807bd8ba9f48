package eu.galriro.check.framework.core.registry;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.CheckInstance;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.atteo.classindex.ClassIndex;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Knows all checks: those on the class path (classes annotated with {@link Check}) and those in the jar files of
 * registered check directories.
 */
public final class CheckRegistry {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Location name of the checks on the class path. */
	private static final String CLASS_PATH_LOCATION = "class path";

	/** The single instance. */
	private static final CheckRegistry INSTANCE = new CheckRegistry();

	/** The infos of all known checks by id. */
	private final Map<String, CheckInfo> checksById = new LinkedHashMap<>();

	/** The number of checks found per location. */
	private final Map<String, Integer> checkCountPerLocation = new LinkedHashMap<>();

	/** Constructor. Registers the checks on the class path. */
	private CheckRegistry() {
		registerChecks(ClassIndex.getAnnotated(Check.class, CheckRegistry.class.getClassLoader()),
				CLASS_PATH_LOCATION);
	}

	/** Returns the single instance. */
	public static CheckRegistry getInstance() {
		return INSTANCE;
	}

	/** Registers the given check classes as found at the location. */
	private synchronized void registerChecks(Iterable<Class<?>> classes, String location) {
		int count = 0;
		for (Class<?> checkClass : classes) {
			try {
				CheckInfo info = new CheckInfo(checkClass);
				if (checksById.containsKey(info.getId())) {
					LOGGER.warn("Check " + info.getId() + " from " + location + " is known already; ignoring "
							+ checkClass.getName());
					continue;
				}
				checksById.put(info.getId(), info);
				count++;
			} catch (CheckException e) {
				LOGGER.error("Ignoring invalid check class " + checkClass.getName() + ": " + e.getMessage(), e);
			}
		}
		checkCountPerLocation.merge(location, count, Integer::sum);
	}

	/**
	 * Registers the checks in the jar files of the given directory. Does nothing if the directory is
	 * <code>null</code> or does not exist.
	 */
	public void registerCheckDirectory(File directory) {
		if (directory == null || !directory.isDirectory()) {
			return;
		}
		File[] jars = directory.listFiles((dir, name) -> name.endsWith(".jar"));
		if (jars == null || jars.length == 0) {
			return;
		}
		List<URL> urls = new ArrayList<>();
		for (File jar : jars) {
			try {
				urls.add(jar.toURI().toURL());
			} catch (MalformedURLException e) {
				LOGGER.error("Cannot load checks from " + jar + ": " + e.getMessage(), e);
			}
		}
		ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), CheckRegistry.class.getClassLoader());
		List<Class<?>> classes = new ArrayList<>();
		for (Class<?> checkClass : ClassIndex.getAnnotated(Check.class, loader)) {
			if (checkClass.getClassLoader() == loader) {
				classes.add(checkClass);
			}
		}
		registerChecks(classes, directory.getAbsolutePath());
	}

	/** Returns the infos of all known checks. */
	public synchronized List<CheckInfo> getChecks() {
		return new ArrayList<>(checksById.values());
	}

	/** Returns the locations checks were loaded from with the number of checks of each. */
	public synchronized PairList<String, Integer> getChecksPerLocation() {
		PairList<String, Integer> result = new PairList<>();
		for (Map.Entry<String, Integer> entry : checkCountPerLocation.entrySet()) {
			result.add(entry.getKey(), entry.getValue());
		}
		return result;
	}

	/**
	 * Creates new instances of the checks with the given ids.
	 * 
	 * @throws CheckException
	 *             if a check is unknown or cannot be instantiated
	 */
	public synchronized Collection<CheckInstance> instantiateChecks(Collection<String> checkIds)
			throws CheckException {
		List<CheckInstance> instances = new ArrayList<>();
		for (String id : checkIds) {
			CheckInfo info = checksById.get(id);
			if (info == null) {
				throw new CheckException("Unknown check " + id);
			}
			instances.add(new CheckInstance(info));
		}
		return instances;
	}
}
