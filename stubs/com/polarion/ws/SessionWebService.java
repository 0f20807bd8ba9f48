/*
 * Stand-in for the session service of Polarion's web service client (SessionWebService), which no Maven
 * Central artifact serves. Only the members that the project calls are declared. No Polarion server is
 * reached: the stand-in keeps the session state locally so the project's code can run.
 */
package com.polarion.ws;

import java.net.URL;
import java.rmi.RemoteException;

/** Opens and ends sessions with a Polarion server. */
public class SessionWebService {

	/** The URL of the Polarion server. */
	private final URL serverUrl;

	/** Whether a session is open. */
	private boolean sessionOpen;

	/** Constructor. */
	public SessionWebService(URL serverUrl) {
		this.serverUrl = serverUrl;
	}

	/** Opens a session for the given user. */
	public void logIn(String userName, String password) throws RemoteException {
		if (userName == null || password == null) {
			throw new RemoteException("Missing credentials for " + serverUrl);
		}
		sessionOpen = true;
	}

	/** Ends the open session. */
	public void endSession() throws RemoteException {
		sessionOpen = false;
	}

	/** Returns whether a session is open. */
	public boolean hasSubject() {
		return sessionOpen;
	}
}
