/*
 * Binds a repository-listing response from the Bitbucket API. InstallationRepositories holds one
 * page of repositories, and each entry carries a slug, optional clone links and a project. A
 * caller first picks a repository by slug, then asks it for its HTTP clone URL and project key.
 * Both lookups return Optional.empty when nothing matches or when the links are missing.
 */
package com.melnevo.core.authenticate.bitbucket.util;

import java.util.Arrays;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * POJO for Bitbucket Installation Repository request from the public Bitbucket API
 *
 */
public class BitbucketInstallationRepositories {

	public static class InstallationRepositories {

		private InstallationRepository[] values;

		/** Gets repository page from Bitbucket repositories response by name */
		public Optional<InstallationRepository> getRepositoryByName(String name) {
			// The slug comparison is exact and case-sensitive. If two entries share a slug, the
			// one earlier in the array is returned.
			return Arrays.stream(values).filter(repo -> name.equals(repo.slug)).findFirst();
		}
	}

	public static class InstallationRepository {

		private String slug;
		@Nullable
		private CloneLinks links;
		private Project project;

		public Optional<String> getCloneUrl() {
			// The links may be absent from the payload, so a missing block gives an empty result
			// instead of being dereferenced.
			if (links == null) {
				return Optional.empty();
			}
			return links.getHttpCloneUrl();
		}

		public String getProjectKey() {
			return project.getKey();
		}

		public String getSlug() {
			return slug;
		}
	}

	public static class CloneLinks {

		private CloneUrl[] clone;

		/** Returns the clone url with the http protocol. */
		public Optional<String> getHttpCloneUrl() {
			// The match is on a name prefix, so "https" also matches. For clone entries [ssh,
			// https], the https href is returned, and the first match in array order wins.
			return Arrays.stream(clone).filter(cloneUrl -> cloneUrl.getCloneName().startsWith("http")).findFirst()
					.map(CloneUrl::getCloneHref);
		}
	}

	public static class CloneUrl {
		private String name;
		private String href;

		String getCloneHref() {
			return href;
		}

		String getCloneName() { return name;}
	}

	public static class Project {
		private String key;

		String getKey() {
			return key;
		}
	}
}
