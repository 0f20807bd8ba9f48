/*
 * Binds a webhook listing as an array of WebHook entries, each with a name, URL, subscribed events
 * and an active flag. The constructor lets callers build an entry locally.
 */
package com.melnevo.core.authenticate.bitbucket.util;

/**
 * POJO for Bitbucket WebHooks response from the public Bitbucket Server API
 *
 */
public class BitbucketWebHooks {

	public static class WebHooks {

		private WebHook[] values;

		public WebHook[] getValues() { return values; }
	}

	public static class WebHook {

		private String name;
		private String url;
		private String[] events;
		private boolean active;

		public WebHook(String name, String url, String[] events, boolean active) {
			this.name = name;
			this.url = url;
			// The array is stored as given, without a copy, so later changes to the caller's array
			// show through getEvents.
			this.events = events;
			this.active = active;
		}

		public String getUrl() {
			return url;
		}

		public String[] getEvents() {
			return events;
		}

		public boolean isActive() {
			return active;
		}
	}

}
