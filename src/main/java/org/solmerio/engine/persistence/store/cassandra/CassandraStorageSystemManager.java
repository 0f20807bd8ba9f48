package org.solmerio.engine.persistence.store.cassandra;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.SingleStoreStorageSystemProviderBase;
import org.solmerio.engine.service.config.CassandraConfiguration.EConsistencyLevel;
import org.solmerio.engine.service.config.CassandraConfiguration.ETimestampGenerator;

import com.datastax.oss.driver.api.core.CqlIdentifier;
import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.CqlSessionBuilder;
import com.datastax.oss.driver.api.core.DefaultConsistencyLevel;
import com.datastax.oss.driver.api.core.DriverException;
import com.datastax.oss.driver.api.core.config.DefaultDriverOption;
import com.datastax.oss.driver.api.core.config.DriverConfigLoader;
import com.datastax.oss.driver.api.core.config.ProgrammaticDriverConfigLoaderBuilder;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.internal.core.loadbalancing.DcInferringLoadBalancingPolicy;
import com.datastax.oss.driver.internal.core.time.AtomicTimestampGenerator;
import com.datastax.oss.driver.internal.core.time.ServerSideTimestampGenerator;

/**
 * Provider storing all storage systems in one table of a keyspace of a Cassandra database (see
 * {@link CassandraStore}). The keyspace and the table are created if they do not exist.
 */
public class CassandraStorageSystemManager extends SingleStoreStorageSystemProviderBase {

	/** The default port of Cassandra's native protocol. */
	private static final int DEFAULT_PORT = 9042;

	/** The session. */
	private final CqlSession session;

	/**
	 * Constructor.
	 * 
	 * @param hosts
	 *            the host or comma-separated hosts of the database, each optionally with <code>:port</code>.
	 * @param username
	 *            the user name, {@code null} to connect without authentication.
	 */
	public CassandraStorageSystemManager(String hosts, String keyspace, String username, String password,
			ILockProvider lockProvider, ETimestampGenerator timestampGenerator, int replicationFactor,
			EConsistencyLevel readConsistency, EConsistencyLevel writeConsistency) throws StorageException {
		ProgrammaticDriverConfigLoaderBuilder config = DriverConfigLoader.programmaticBuilder()
				.withClass(DefaultDriverOption.LOAD_BALANCING_POLICY_CLASS, DcInferringLoadBalancingPolicy.class);
		if (timestampGenerator == ETimestampGenerator.SERVER) {
			config = config.withClass(DefaultDriverOption.TIMESTAMP_GENERATOR_CLASS,
					ServerSideTimestampGenerator.class);
		} else {
			config = config.withClass(DefaultDriverOption.TIMESTAMP_GENERATOR_CLASS, AtomicTimestampGenerator.class);
		}
		CqlSessionBuilder builder = CqlSession.builder().withConfigLoader(config.build())
				.addContactPoints(parseHosts(hosts));
		if (username != null) {
			builder = builder.withAuthCredentials(username, password);
		}
		String quotedKeyspace = CqlIdentifier.fromInternal(keyspace).asCql(true);
		try {
			CqlSession initialSession = builder.build();
			try {
				initialSession.execute(SimpleStatement.newInstance("CREATE KEYSPACE IF NOT EXISTS " + quotedKeyspace
						+ " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': "
						+ replicationFactor + "}"));
				initialSession.execute(CassandraStore.createTableStatement(quotedKeyspace));
			} finally {
				initialSession.close();
			}
			session = builder.withKeyspace(CqlIdentifier.fromInternal(keyspace)).build();
		} catch (DriverException e) {
			throw new StorageException("Could not connect to Cassandra at " + hosts, e);
		}
		init(new CassandraStore(session, this, lockProvider, DefaultConsistencyLevel.valueOf(readConsistency.name()),
				DefaultConsistencyLevel.valueOf(writeConsistency.name())));
	}

	/** Returns the addresses of the comma-separated hosts. */
	private static List<InetSocketAddress> parseHosts(String hosts) {
		List<InetSocketAddress> addresses = new ArrayList<>();
		for (String host : hosts.split(",")) {
			String trimmed = host.trim();
			int colon = trimmed.lastIndexOf(':');
			if (colon > 0 && trimmed.indexOf(':') == colon) {
				addresses.add(InetSocketAddress.createUnresolved(trimmed.substring(0, colon),
						Integer.parseInt(trimmed.substring(colon + 1))));
			} else {
				addresses.add(InetSocketAddress.createUnresolved(trimmed, DEFAULT_PORT));
			}
		}
		return addresses;
	}

	/** {@inheritDoc} */
	@Override
	protected String getStorageSystemName() {
		return "Cassandra";
	}

	/** Compaction is run by the Cassandra servers themselves, so nothing is done here. */
	@Override
	public void runFullCompaction() {
		// Cassandra compacts its tables on its own.
	}

	/** Closes the session. */
	@Override
	public void close() {
		super.close();
		session.close();
	}
}
