package com.melnevo.index.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Creates links into the Melnevo web UI, e.g. for comments or statuses posted to code review platforms.
 */
public class LinkCreationUtils {

	/** Returns a link to the delta perspective that compares the findings between the two given commits. */
	public static String createDeltaPerspectiveLink(String baseUrl, CommitDescriptor firstCommit,
			CommitDescriptor secondCommit, String project) {
		return createDeltaPerspectiveLink(baseUrl, firstCommit, secondCommit, project, false);
	}

	/**
	 * Returns a link to the delta perspective that compares the findings between the two given commits. If
	 * {@code showMergeRequestMode} is set, the delta is shown as merge request delta, i.e. only the changes of the
	 * source branch since the merge base are shown.
	 */
	public static String createDeltaPerspectiveLink(String baseUrl, CommitDescriptor firstCommit,
			CommitDescriptor secondCommit, String project, boolean showMergeRequestMode) {
		StringBuilder link = new StringBuilder(ensureTrailingSlash(baseUrl));
		link.append("delta.html#findings/").append(encode(project));
		link.append("?from=").append(encode(firstCommit.toServiceCallFormat()));
		link.append("&to=").append(encode(secondCommit.toServiceCallFormat()));
		if (showMergeRequestMode) {
			link.append("&showMergeFindings=true");
		}
		return link.toString();
	}

	/** Returns a link to the details of the finding with the given id at the given commit. */
	public static String createFindingsDetailLink(String baseUrl, String project, String findingId,
			CommitDescriptor commit) {
		return ensureTrailingSlash(baseUrl) + "findings.html#details/" + encode(project) + "?id=" + encode(findingId)
				+ "&t=" + encode(commit.toServiceCallFormat());
	}

	/** Appends a slash to the given URL if it does not end with one. */
	private static String ensureTrailingSlash(String url) {
		if (url.endsWith("/")) {
			return url;
		}
		return url + "/";
	}

	/** URL-encodes the given value. */
	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
