package org.solmerio.engine.service.shared.client;

/** Client functionality for IDE integrations, e.g. checking the connection to a server. */
public class IdeServiceClient {

	/**
	 * Checks that the server is reachable and accepts the credentials.
	 * 
	 * @throws ServiceCallException
	 *             if it is not.
	 */
	public static void canConnect(ServerDetails serverDetails) throws ServiceCallException {
		new ServiceClient().getServiceAPIInfo(serverDetails);
	}
}
