package org.solmerio.engine.index.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Registry of the analyses and connectors available for projects: contributors of analysis
 * configurations and factories of connector descriptors by connector type.
 */
public class ConfigRegistry {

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
		}
		return instance;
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

	/** Creates a new descriptor of the given connector type, or returns null if the type is unknown. */
	public ConnectorDescriptorBase createConnectorDescriptor(String connectorType) {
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
