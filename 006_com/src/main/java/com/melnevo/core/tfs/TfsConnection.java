/*
 * Wraps a TFS team project collection for try-with-resources, on top of an HTTP connection built
 * with no timeout retry. A static counter, changed only under the class lock, tracks live
 * instances: the constructor raises it and close lowers it, and when it reaches zero the TFS
 * shutdown manager is told to shut down. The getters hand out clients of the wrapped collection.
 * The static validate methods open a connection, force authentication and a real server call (and
 * optionally fetch one item), then close it, turning URI syntax errors and runtime failures into
 * ConnectorValidationException.
 */
package com.melnevo.core.tfs;

import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.commonstructure.CommonStructureClient;
import com.microsoft.tfs.core.clients.team.TeamService;
import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.webservices.IIdentityManagementService2;
import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;
import com.microsoft.tfs.util.shutdown.ShutdownManager;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;

/**
 * An encapsulation of a {@link TFSTeamProjectCollection} to a Team Foundation Server for use with try-with-resources.
 */
public class TfsConnection extends TfsHttpConnection implements AutoCloseable {

    /**
     * Keeps track of open TFS connections so that the shutdown method of the connector ShutdownManager can be called as
     * soon as the last TFS connection is closed.
     */
    private static int openTfsConnections = 0;

    /**
     * Stays null if creating the collection fails; close checks for null because it also runs on
     * that failure path.
     */
    private TFSTeamProjectCollection connection;

    public TfsConnection(URI serverAddress, UsernamePasswordCredentials credentials) {
        super(serverAddress, credentials.getUsername(), credentials.getPassword(),
                TimeoutRetryInterceptor.TimeoutRetryPolicy.NO_RETRY_POLICY);
        try {
            synchronized (TfsConnection.class) {
                // Counted before the collection is created, so the decrement in close on failure
                // restores the count, for example 2 to 3 and back to 2.
                openTfsConnections++;
                LogManager.getLogger().debug("Creating new TFSTeamProjectCollection to " + serverAddress);
                LogManager.getLogger().debug("#open connections: " + openTfsConnections);
                connection = new TFSTeamProjectCollection(serverAddress, credentials,
                        MelnevoTfsConnectionAdvisor.getInstance());
            }
        } catch (Exception e) {
            // Undoes the increment above; connection is still null here, so only the counter part
            // of close has any effect.
            close();
            // The constructor declares no checked exceptions, so only unchecked ones are rethrown
            // here.
            throw e;
        }
    }

    /**
     * URI.create throws IllegalArgumentException for a malformed URI instead of a checked
     * exception.
     */
    public TfsConnection(ExternalCredentials externalCredentials) {
        this(URI.create(externalCredentials.uri),
                new UsernamePasswordCredentials(externalCredentials.username, externalCredentials.password));
    }

    @Override
    public void close() {
        LogManager.getLogger().debug("Attempting to close TFS connection: " + connection);
        // The configuration server is closed in its own try, so a failure there is only logged and
        // the collection itself is still closed.
        try {
            try {
                if (connection != null) {
                    LogManager.getLogger().debug("Closing configuration server");
                    connection.getConfigurationServer().close();
                }
            } catch (Exception e) {
                LogManager.getLogger().debug("Exception when trying to close configuration server: " + e.toString(), e);
            }
            if (connection != null) {
                LogManager.getLogger().debug("Closing connection");
                connection.close();
            }
        } finally {
            // Runs in finally so the counter drops even if closing the collection throws; the
            // count reaching zero, for example 1 to 0, triggers the shutdown.
            synchronized (TfsConnection.class) {
                openTfsConnections--;
                LogManager.getLogger().debug("#open connections: " + openTfsConnections);
                if (openTfsConnections == 0) {
                    LogManager.getLogger().debug("Calling shutdown");
                    ShutdownManager.getInstance().shutdown();
                }
            }
        }
    }

    /**
     * Accepts null, so callers can call it on a variable that may never have been assigned.
     */
    public static void closeSafely(TfsConnection tfsConnection) {
        if (tfsConnection != null) {
            tfsConnection.close();
        }
    }

    /**
     * These getters rely on a successfully built instance, where the collection is set.
     */
    public VersionControlClient getVersionControlClient() {
        return connection.getVersionControlClient();
    }

    public CommonStructureClient getCommonStructureClient() {
        return connection.getCommonStructureClient();
    }

    public TeamService getTeamServiceClient() {
        // getClient is looked up by class and returns a general type, so the result is cast.
        return (TeamService) connection.getClient(TeamService.class);
    }

    public IIdentityManagementService2 getIdentityManagementServiceClient() {
        return (IIdentityManagementService2) connection.getClient(IIdentityManagementService2.class);
    }

    /** Tries to connect to the given TFS instance. Throws an exception if the test was not successful. */
    public static void validate(String url, String username, String password) throws ConnectorValidationException {
        try {
            // try-with-resources closes the connection, and so lowers the counter, even when the
            // check throws.
            try (TfsConnection connection = createConnection(url, username, password)) {
                getValidatedClient(connection);
            }
        } catch (URISyntaxException | RuntimeException e) {
            throw new ConnectorValidationException(e);
        }
    }

    private static VersionControlClient getValidatedClient(TfsConnection connection) {
        VersionControlClient versionControlClient = connection.getVersionControlClient();
        // Forcing authentication and then asking for the latest changeset makes the check reach
        // the server with the given credentials.
        versionControlClient.getConnection().ensureAuthenticated();
        versionControlClient.getLatestChangesetID();
        return versionControlClient;
    }

    private static TfsConnection createConnection(String url, String username, String password)
            throws URISyntaxException {
        return new TfsConnection(new URI(url), new UsernamePasswordCredentials(username, password));
    }

    /** Tries to connect to the given TFS instance and get a repository item from the server. */
    public static void validate(String url, String pathSuffix, String username, String password)
            throws ConnectorValidationException {
        try {
            try (TfsConnection connection = createConnection(url, username, password)) {
                VersionControlClient versionControlClient = getValidatedClient(connection);
                // Any runtime exception from fetching the item is wrapped into
                // ConnectorValidationException below.
                versionControlClient.getItem(pathSuffix);
            }
        } catch (URISyntaxException | RuntimeException e) {
            throw new ConnectorValidationException(e);
        }
    }
}
