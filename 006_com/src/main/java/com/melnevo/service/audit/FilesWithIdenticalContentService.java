/*
 * Serves a REST endpoint that groups files under a path by a SHA-256 digest of their text,
 * optionally with whitespace removed, so files with the same content land in one group. getFiles
 * stores the whitespace flag and the history option in fields and then calls the inherited
 * findFilesWithIdenticalProperties. That method calls back into groupPaths, and groupPaths and
 * fetchCode read those fields, so getFiles must set them first. groupPaths opens one token element
 * index, which fetchCode uses for code paths; for every other path fetchCode opens a separate
 * content index.
 */
package com.melnevo.service.audit;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Returns files grouped by content (hashes of file contents)
 */
@Path("api/projects/{project}/audit/files-with-identical-content/{uniformPath: .*}")
public class FilesWithIdenticalContentService extends FilesWithIdenticalPropertyServiceBase {

	/**
	 * Name of the query parameter for whether to ignore whitespaces
	 */
	private static final String PARAM_NAME_IGNORE_WHITESPACES = "ignoreWhitespaces";

	/**
	 * Set by getFiles on each request and read by computeHash(path, index) to decide whether
	 * whitespace is stripped before hashing.
	 */
	private boolean isIgnoreWhitespaces;

	/**
	 * Resolved from the commit parameter in getFiles and read later by groupPaths and fetchCode
	 * when they open indexes, so every index is read at the same point in history.
	 */
	private HistoryAccessOption historyAccessOption;

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get files with an identical property", description = "Retrieves files.", tags = "Audit")
	public List<FileGroup> getFiles(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. "
					+ "This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,
			@QueryParam(PARAM_NAME_REGEX_FILTER) String regexFilter,
			@QueryParam(PARAM_NAME_IGNORE_WHITESPACES) boolean isIgnoreWhitespaces)
			throws StorageException {
		// Both fields are assigned before the base call because groupPaths, invoked from inside
		// it, reads them instead of receiving them as arguments.
		historyAccessOption = determineHistoryOption(commit);
		this.isIgnoreWhitespaces = isIgnoreWhitespaces;
		return findFilesWithIdenticalProperties(regexFilter, historyAccessOption, uniformPath);
	}

	@Override
	protected Map<String, Set<UniformPath>> groupPaths(List<UniformPath> uniformPaths) throws StorageException {
		// Keys are the prefixed digests from computeHash, and paths with equal content share one
		// set; the base class later drops sets with fewer than two paths.
		Map<String, Set<UniformPath>> uniformPathsByContentHash = new HashMap<>();
		TokenElementIndex tokenElementIndex = IndexUtils.openTokenElementIndex(getProjectStorageSystem(),
				historyAccessOption);
		for (UniformPath path : uniformPaths) {
			String hashValue = computeHash(path, tokenElementIndex);
			// computeIfAbsent creates the set for the first path with a given hash; because it is
			// a HashSet, a path listed twice is kept once.
			uniformPathsByContentHash.computeIfAbsent(hashValue, x -> new HashSet<>()).add(path);
		}
		return uniformPathsByContentHash;
	}

	/**
	 * Fetch and return the hash of the contents of given path from given token index.
	 */
	protected String computeHash(UniformPath path, TokenElementIndex tokenElementIndexForCode) throws StorageException {
		String content = fetchCode(path, tokenElementIndexForCode);
		return computeHash(content, isIgnoreWhitespaces);
	}

	/**
	 * Compute the hash value for the given {@code content}
	 */
	protected static String computeHash(String content, boolean isIgnoreWhitespaces) {
		// With whitespace ignored, texts that differ only in spacing or line breaks, such as "a =
		// b;" and "a=b;", produce the same digest and so fall into the same group.
		if (isIgnoreWhitespaces) {
			content = StringUtils.removeWhitespace(content);
		}
		// The whole prefixed string becomes the group key and later the group name shown in the
		// result.
		return "SHA-256-" + Digester.createSHA256Digest(content);
	}

	/**
	 * Fetch the contents of a single resource from {@code tokenElementIndexForCode}
	 *
	 * @param tokenElementIndexForCode {@link TokenElementIndex}
	 * @throws StorageException If an error occurs during opening the token index
	 */
	protected String fetchCode(UniformPath path, TokenElementIndex tokenElementIndexForCode) throws StorageException {
		TokenElementIndex elementIndexToUse = tokenElementIndexForCode;
		// Code paths reuse the token index opened once in groupPaths; any other path gets its own
		// content index, opened here for that path at the stored history point.
		if (!path.isCodePath()) {
			elementIndexToUse = ResourceServiceUtils
					.openContentIndex(path.toString(), historyAccessOption, getProjectStorageSystem());
		}
		TokenElementInfo tokenElementInfo = elementIndexToUse.getValue(path);
		return tokenElementInfo.getText();
	}
}
