package org.solmerio.engine.service.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Configuration of the distribution layer, which provides locks and messaging
 * between several server processes.
 */
public class DistributionConfiguration {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The kinds of distribution layer. */
	public static enum EDistributionLayer {

		/** A single local process; locks and messages stay in the process. */
		LOCAL,

		/** A Hazelcast cluster. */
		HAZELCAST
	}

	/** Key of the distribution layer. */
	private static final String LAYER_KEY = "distribution.layer";

	/** Key of the comma-separated addresses of the cluster members. */
	private static final String ADDRESSES_KEY = "distribution.addresses";

	/** Key of the address under which this process is reachable by the others. */
	private static final String PUBLIC_ADDRESS_KEY = "distribution.public-address";

	/** Key of the client mode flag. */
	private static final String CLIENT_MODE_KEY = "distribution.client-mode";

	/** The distribution layer. */
	private EDistributionLayer layer = EDistributionLayer.LOCAL;

	/** The addresses of the cluster members. */
	private final List<String> addresses = new ArrayList<>();

	/** The address under which this process is reachable, may be <code>null</code>. */
	private String publicAddress;

	/** Whether this process joins the cluster as client only. */
	private boolean clientMode;

	/** The configuration of the member discovery in Kubernetes. */
	private final KubernetesConfiguration kubernetesConfiguration = new KubernetesConfiguration();

	/** Reads the configuration from the given properties. */
	void readFromProperties(Properties properties) throws ConfigurationException {
		String layerName = properties.getProperty(LAYER_KEY, EDistributionLayer.LOCAL.name());
		try {
			layer = EDistributionLayer.valueOf(layerName.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new ConfigurationException("Invalid distribution layer: " + layerName, e);
		}
		addresses.clear();
		for (String address : properties.getProperty(ADDRESSES_KEY, "").split(",")) {
			if (!address.trim().isEmpty()) {
				addresses.add(address.trim());
			}
		}
		publicAddress = properties.getProperty(PUBLIC_ADDRESS_KEY);
		clientMode = Boolean.parseBoolean(properties.getProperty(CLIENT_MODE_KEY, "false"));
		kubernetesConfiguration.readFromProperties(properties);
	}

	/** Logs the settings. */
	void logConfigSettings() {
		LOGGER.info("Using distribution layer " + layer);
		if (layer != EDistributionLayer.LOCAL) {
			LOGGER.info("Using distribution layer addresses " + addresses);
		}
	}

	/** Returns the distribution layer. */
	public EDistributionLayer getLayer() {
		return layer;
	}

	/** Returns the addresses of the cluster members. */
	public List<String> getAddresses() {
		return addresses;
	}

	/** Returns the address under which this process is reachable, may be <code>null</code>. */
	public String getPublicAddress() {
		return publicAddress;
	}

	/** Returns whether this process joins the cluster as client only. */
	public boolean isClientMode() {
		return clientMode;
	}

	/** Returns the configuration of the member discovery in Kubernetes. */
	public KubernetesConfiguration getKubernetesConfiguration() {
		return kubernetesConfiguration;
	}

	/** Configuration of the discovery of cluster members in Kubernetes. */
	public static class KubernetesConfiguration {

		/** Key prefix of the Kubernetes settings. */
		private static final String PREFIX = "distribution.kubernetes.";

		/** Whether Kubernetes discovery is enabled. */
		private boolean enabled;

		/** The Kubernetes namespace. */
		private String namespace;

		/** The name of the Kubernetes service. */
		private String serviceName;

		/** The name of the service label. */
		private String serviceLabelName;

		/** The value of the service label. */
		private String serviceLabelValue;

		/** Reads the configuration from the given properties. */
		void readFromProperties(Properties properties) {
			enabled = Boolean.parseBoolean(properties.getProperty(PREFIX + "enabled", "false"));
			namespace = properties.getProperty(PREFIX + "namespace");
			serviceName = properties.getProperty(PREFIX + "service-name");
			serviceLabelName = properties.getProperty(PREFIX + "service-label-name");
			serviceLabelValue = properties.getProperty(PREFIX + "service-label-value");
		}

		/** Returns whether Kubernetes discovery is enabled. */
		public boolean isEnabled() {
			return enabled;
		}

		/** Returns the Kubernetes namespace. */
		public String getNamespace() {
			return namespace;
		}

		/** Returns the name of the Kubernetes service. */
		public String getServiceName() {
			return serviceName;
		}

		/** Returns the name of the service label. */
		public String getServiceLabelName() {
			return serviceLabelName;
		}

		/** Returns the value of the service label. */
		public String getServiceLabelValue() {
			return serviceLabelValue;
		}
	}
}
