package com.melnevo.core.authenticate.bitbucket.util;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * POJO for Bitbucket User response from the Bitbucket Server API
 *
 */
public class BitbucketUser {

	/** /collaborators/ part of the request */
	public static class Collaborators {

		private User[] values;

		/**
		 * Names are read from the nested user object of each entry. Response order is kept.
		 */
		public List<String> getUsernames() {
			return Arrays.stream(values).map(User::getUsername).collect(Collectors.toList());
		}
	}

	private static class User {

		private UserInfo user;

		public String getUsername() {
			return user.getUsername();
		}
	}

	private static class UserInfo {

		private String username;

		public String getUsername() {
			return username;
		}
	}
}
