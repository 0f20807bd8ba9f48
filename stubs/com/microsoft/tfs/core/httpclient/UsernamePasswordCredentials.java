/* Stand-in for the Team Foundation Server SDK for Java (com.microsoft.tfs), which no public Maven repository serves. Only the members that the code calls; it stands for a TFS that cannot be reached: every call that would reach the server fails. */
package com.microsoft.tfs.core.httpclient;

/** Stand-in for user name and password credentials. */
public class UsernamePasswordCredentials implements Credentials {

	/** The user name. */
	private final String username;

	/** The password. */
	private final String password;

	/** Constructor. */
	public UsernamePasswordCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/** Returns the user name. */
	public String getUsername() {
		return username;
	}

	/** Returns the password. */
	public String getPassword() {
		return password;
	}
}
