package com.melnevo.index.distribution;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.service.config.DistributionConfiguration;
import org.solmerio.engine.service.config.DistributionConfiguration.KubernetesConfiguration;

/** Creates the Hazelcast instance through which the processes of a distributed server share locks and messages. */
public class HazelcastFactory {

	/** The name of the cluster that all processes of the server join. */
	private static final String CLUSTER_NAME = "melnevo";

	/**
	 * Creates a Hazelcast member (or a client, in client mode) that finds the others at the configured addresses or
	 * through Kubernetes.
	 */
	public static HazelcastInstance createHazelcastInstance(DistributionConfiguration configuration, Logger logger) {
		if (configuration.isClientMode()) {
			ClientConfig clientConfig = new ClientConfig();
			clientConfig.setClusterName(CLUSTER_NAME);
			configuration.getAddresses().forEach(clientConfig.getNetworkConfig()::addAddress);
			logger.info("Joining the Hazelcast cluster as client at " + configuration.getAddresses());
			return HazelcastClient.newHazelcastClient(clientConfig);
		}

		Config config = new Config();
		config.setClusterName(CLUSTER_NAME);
		if (configuration.getPublicAddress() != null) {
			config.getNetworkConfig().setPublicAddress(configuration.getPublicAddress());
		}
		JoinConfig join = config.getNetworkConfig().getJoin();
		join.getMulticastConfig().setEnabled(false);
		KubernetesConfiguration kubernetes = configuration.getKubernetesConfiguration();
		if (kubernetes.isEnabled()) {
			join.getKubernetesConfig().setEnabled(true).setProperty("namespace", kubernetes.getNamespace())
					.setProperty("service-name", kubernetes.getServiceName())
					.setProperty("service-label-name", kubernetes.getServiceLabelName())
					.setProperty("service-label-value", kubernetes.getServiceLabelValue());
		} else {
			join.getTcpIpConfig().setEnabled(true).setMembers(configuration.getAddresses());
		}
		logger.info("Joining the Hazelcast cluster at " + configuration.getAddresses());
		return Hazelcast.newHazelcastInstance(config);
	}
}
