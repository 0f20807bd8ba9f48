package org.solmerio.engine.index.configuration;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.license.License;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

import com.google.common.reflect.ClassPath;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Registry of the analyses and connectors available for projects: contributors of analysis
 * configurations and factories of connector descriptors by connector type.
 * <p>
 * On first use, the class path below the application's root packages is searched: every concrete
 * connector descriptor with a no-argument constructor (also a private one) is registered under its name, and every
 * other concrete analysis configuration with a public constructor taking no argument or the global
 * storage system is contributed.
 */
public class ConfigRegistry {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The packages searched for configurations and connectors. */
	private static final String[] ROOT_PACKAGES = { "org.solmerio", "com.melnevo" };

	/** The singleton instance. */
	private static ConfigRegistry instance;

	/** The contributors of analysis configurations. */
	private final List<IAnalysisContributor> contributors = new ArrayList<>();

	/** The factories of connector descriptors by connector type. */
	private final Map<String, Supplier<? extends ConnectorDescriptorBase>> connectorFactories = new LinkedHashMap<>();

	/** Returns the singleton instance. */
	public static synchronized ConfigRegistry getInstance() {
		if (instance == null) {
			instance = new ConfigRegistry();
			instance.registerClassesOnClassPath();
		}
		return instance;
	}

	/** Registers the connectors and configurations found on the class path. */
	private void registerClassesOnClassPath() {
		ClassLoader classLoader = ConfigRegistry.class.getClassLoader();
		ClassPath classPath;
		try {
			classPath = ClassPath.from(classLoader);
		} catch (IOException e) {
			LOGGER.error("Could not scan the class path for analysis configurations: " + e.getMessage(), e);
			return;
		}
		List<Class<? extends AnalysisConfigurationBase>> configurationClasses = new ArrayList<>();
		for (String rootPackage : ROOT_PACKAGES) {
			for (ClassPath.ClassInfo classInfo : classPath.getTopLevelClassesRecursive(rootPackage)) {
				Class<?> candidate;
				try {
					candidate = Class.forName(classInfo.getName(), false, classLoader);
				} catch (ClassNotFoundException | LinkageError e) {
					continue;
				}
				if (!AnalysisConfigurationBase.class.isAssignableFrom(candidate)
						|| Modifier.isAbstract(candidate.getModifiers()) || !Modifier.isPublic(candidate.getModifiers())) {
					continue;
				}
				if (ConnectorDescriptorBase.class.isAssignableFrom(candidate)) {
					registerConnectorClass(candidate.asSubclass(ConnectorDescriptorBase.class));
				} else {
					configurationClasses.add(candidate.asSubclass(AnalysisConfigurationBase.class));
				}
			}
		}
		if (!configurationClasses.isEmpty()) {
			registerContributor(globalStorageSystem -> createConfigurations(configurationClasses, globalStorageSystem));
		}
	}

	/** Registers the connector class under its name if it has a no-argument constructor. */
	private void registerConnectorClass(Class<? extends ConnectorDescriptorBase> connectorClass) {
		Constructor<? extends ConnectorDescriptorBase> constructor;
		try {
			constructor = connectorClass.getDeclaredConstructor();
			constructor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			return;
		}
		Supplier<ConnectorDescriptorBase> factory = () -> {
			try {
				return constructor.newInstance();
			} catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
				throw new IllegalStateException("Could not create connector " + connectorClass.getName(), e);
			}
		};
		try {
			registerConnectorDescriptor(constructor.newInstance().getName(), factory);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			LOGGER.warn("Connector " + connectorClass.getName() + " not available: " + e);
		}
	}

	/**
	 * Creates the configurations of the given classes, using their constructor taking the global
	 * storage system or their no-argument constructor.
	 */
	private static List<AnalysisConfigurationBase> createConfigurations(
			List<Class<? extends AnalysisConfigurationBase>> configurationClasses,
			SchemaAwareStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		List<AnalysisConfigurationBase> configurations = new ArrayList<>();
		for (Class<? extends AnalysisConfigurationBase> configurationClass : configurationClasses) {
			try {
				try {
					configurations.add(configurationClass.getConstructor(SchemaAwareStorageSystem.class)
							.newInstance(globalStorageSystem));
				} catch (NoSuchMethodException e) {
					configurations.add(configurationClass.getConstructor().newInstance());
				}
			} catch (NoSuchMethodException e) {
				// configurations without a suitable constructor are created by other contributors
			} catch (InvocationTargetException e) {
				if (e.getCause() instanceof ProjectConfigurationException) {
					throw (ProjectConfigurationException) e.getCause();
				}
				throw new ProjectConfigurationException(
						"Could not create configuration " + configurationClass.getName() + ": " + e.getCause(), e);
			} catch (InstantiationException | IllegalAccessException e) {
				throw new ProjectConfigurationException(
						"Could not create configuration " + configurationClass.getName() + ": " + e, e);
			}
		}
		return configurations;
	}

	/** Registers a contributor of analysis configurations. */
	public synchronized void registerContributor(IAnalysisContributor contributor) {
		contributors.add(contributor);
	}

	/** Registers the factory of the connector descriptors of the given connector type. */
	public synchronized void registerConnectorDescriptor(String connectorType,
			Supplier<? extends ConnectorDescriptorBase> factory) {
		connectorFactories.put(connectorType, factory);
	}

	/** Returns the registered contributors. */
	public synchronized List<IAnalysisContributor> getContributors() {
		return new ArrayList<>(contributors);
	}

	/**
	 * Creates a template with new instances of all analysis configurations for the given languages
	 * and tools.
	 *
	 * @throws ProjectConfigurationException
	 *             if a configuration cannot be created
	 */
	public ConfigurationTemplate createConfigurationTemplate(Set<ELanguage> languages, Set<EAnalysisTool> tools,
			SchemaAwareStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		List<AnalysisConfigurationBase> configurations = new ArrayList<>();
		for (IAnalysisContributor contributor : getContributors()) {
			configurations.addAll(contributor.createAllConfigurations(globalStorageSystem));
		}
		return new ConfigurationTemplate(configurations, languages, tools);
	}

	/**
	 * Creates a new descriptor of the given connector type. Returns null if the type is unknown or
	 * the instance has no valid license (connectors are only available to licensed instances).
	 */
	public ConnectorDescriptorBase createConnectorDescriptor(String connectorType) {
		License license = LicenseManager.getInstance().getLicense();
		if (license == null || !license.isValid()) {
			return null;
		}
		Supplier<? extends ConnectorDescriptorBase> factory;
		synchronized (this) {
			factory = connectorFactories.get(connectorType);
		}
		if (factory == null) {
			return null;
		}
		return factory.get();
	}
}
