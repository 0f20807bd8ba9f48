package org.solmerio.engine.index.configuration;

import java.io.IOException;
import java.lang.reflect.Modifier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;

import com.google.common.reflect.ClassPath;

/**
 * Provides the index schema of the global storage system: an entry for every global index class
 * (a concrete class implementing {@link IGlobalIndex} and annotated with {@link Index}) found on
 * the class path below the application's root packages.
 */
public class GlobalSchemaRegistry {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The packages searched for global indexes. */
	private static final String[] ROOT_PACKAGES = { "org.solmerio", "com.melnevo", "eu.galriro" };

	/** The singleton instance. */
	private static GlobalSchemaRegistry instance;

	/** The schema, built on first use. */
	private IndexSchema schema;

	/** Returns the singleton instance. */
	public static synchronized GlobalSchemaRegistry getInstance() {
		if (instance == null) {
			instance = new GlobalSchemaRegistry();
		}
		return instance;
	}

	/** Returns the schema of the global storage system. */
	public synchronized IndexSchema getSchema() {
		if (schema == null) {
			schema = buildSchema();
		}
		return schema;
	}

	/** Builds the schema from the global index classes on the class path. */
	@SuppressWarnings("unchecked")
	private static IndexSchema buildSchema() {
		IndexSchema result = new IndexSchema();
		ClassLoader classLoader = GlobalSchemaRegistry.class.getClassLoader();
		ClassPath classPath;
		try {
			classPath = ClassPath.from(classLoader);
		} catch (IOException e) {
			LOGGER.error("Could not scan the class path for global indexes: " + e.getMessage(), e);
			return result;
		}
		for (String rootPackage : ROOT_PACKAGES) {
			for (ClassPath.ClassInfo classInfo : classPath.getTopLevelClassesRecursive(rootPackage)) {
				Class<?> candidate;
				try {
					candidate = Class.forName(classInfo.getName(), false, classLoader);
				} catch (ClassNotFoundException | LinkageError e) {
					continue;
				}
				Index index = candidate.getAnnotation(Index.class);
				if (index == null || !IGlobalIndex.class.isAssignableFrom(candidate)
						|| Modifier.isAbstract(candidate.getModifiers())) {
					continue;
				}
				result.addEntry(index.name(), new SchemaEntry((Class<? extends IGlobalIndex>) candidate));
			}
		}
		return result;
	}
}
