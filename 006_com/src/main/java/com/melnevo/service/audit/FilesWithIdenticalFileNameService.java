/*
 * Serves a REST endpoint that groups files under a path by their last path segment, so files with
 * the same name in different directories form one group. getFiles resolves the history option and
 * passes it to the inherited findFilesWithIdenticalProperties, which filters paths by the optional
 * regex, calls groupPaths, drops single-file groups, adds metrics and sorts the result.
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

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Returns files grouped by file name
 */
@Path("api/projects/{project}/audit/files-with-identical-name/{uniformPath: .*}")
public class FilesWithIdenticalFileNameService extends FilesWithIdenticalPropertyServiceBase {

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get files with an identical property", description = "Retrieves files.", tags = "Audit")
	public List<FileGroup> getFiles(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. "
					+ "This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,
			@QueryParam(PARAM_NAME_REGEX_FILTER) String regexFilter)
			throws StorageException {
		// Unlike the content service, nothing is stored in fields, because groupPaths needs only
		// the paths themselves.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		return findFilesWithIdenticalProperties(regexFilter, historyAccessOption, uniformPath);
	}

	@Override
	protected Map<String, Set<UniformPath>> groupPaths(List<UniformPath> uniformPaths) {
		Map<String, Set<UniformPath>> result = new HashMap<>();
		for (UniformPath path : uniformPaths) {
			// The last segment is the file name; for example, "src/a/Util.java" and
			// "src/b/Util.java" both map to "Util.java". Names are compared exactly as strings, so
			// "util.java" would form a different group.
			String fileName = path.getLastSegment();
			result.computeIfAbsent(fileName, x -> new HashSet<>()).add(path);
		}
		return result;
	}
}
