/*
 * Stores and returns JavaScript source maps per application version for one project, on a branch
 * and timestamp given by the "t" parameter. GET reads one stored map by version and generated file
 * name from the source mapping index. POST first records the version's timestamp. For each
 * uploaded multipart map it then parses the JSON, decodes the mappings, warns when an existing map
 * is replaced, warns when a referenced original line lies past the end of the known source file,
 * and stores the map under the version and the map's own file field. Both methods first pass the
 * external-upload permission check.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.index.testgap.javascript.JavaScriptSourceMapVersionIndex;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMappingIndex;

import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.Base64DecodedSegment;
import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMap;
import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMapUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Service for uploading an entire source map.
 */
@ASolmeRioService(id = JavaScriptSourceMapUploadService.SERVICE_NAME,
		scopes = { ESolmeRioServiceScope.PROJECT })

@ASolmeRioServiceDoc(description = "Service for importing javascript source mapping files.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Shows the javascript source map stored for an application version and generated file.", returnValue = "JavaScriptSourceMap"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, description = "Uploads javascript source maps for an application version.", returnValue = "success") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.", methods = {
				EHttpMethod.GET, EHttpMethod.POST }, required = true),
		@ASolmeRioServiceParameterDoc(name = JavaScriptSourceMapUploadService.VERSION_PARAMETER_NAME, methods = {
				EHttpMethod.GET, EHttpMethod.POST }, required = true, description = "Contains the application version to which the uploaded mappings belong."),
		@ASolmeRioServiceParameterDoc(name = JavaScriptSourceMapUploadService.UPLOADED_SOURCE_MAP_PARAMETER, required = true, methods = {
				EHttpMethod.POST }, description = "Multipart form data parameter that may contain any number"
						+ " of source mapping files to be stored in an index."),
		@ASolmeRioServiceParameterDoc(name = JavaScriptSourceMapUploadService.GENERATED_FILE_PARAMETER, required = true, methods = {
				EHttpMethod.GET }, description = "The name of the generated source file whose mappings should be returned.") })

public class JavaScriptSourceMapUploadService extends SolmeRioServiceBase {

	public static final String SERVICE_NAME = "javascript-source-map-upload";

	/** Parameter holding the application version. */
	public static final String VERSION_PARAMETER_NAME = "version";

	/** Multipart parameter holding the uploaded source maps. */
	public static final String UPLOADED_SOURCE_MAP_PARAMETER = "file";

	/** Parameter holding the name of the generated file. */
	public static final String GENERATED_FILE_PARAMETER = "generatedFile";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Reading a stored map needs the same external-upload permission as writing one, because
		// this check runs before the method switch.
		getPermissions().checkExternalUpload();
		// Only GET and POST are handled, and any other HTTP method raises
		// MethodNotSupportedException.
		switch (query.getMethod()) {
		case GET:
			return processGet(query);
		case POST:
			return processUpload(query);
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	private HttpResult processGet(HttpQuery query)
			throws StorageException, BadRequestException, PreconditionFailedException {

		// All three parameters are required before any is read, so a missing one fails before the
		// commit is parsed or an index is opened.
		query.requireParameter(VERSION_PARAMETER_NAME);
		query.requireParameter(GENERATED_FILE_PARAMETER);
		query.requireParameter("t");

		String version = query.getStringParameter(VERSION_PARAMETER_NAME);
		String generatedFileName = query.getStringParameter(GENERATED_FILE_PARAMETER);
		// The "t" value is a timestamp, optionally prefixed by a branch name and a colon, and is
		// parsed into the branch and timestamp used to open the index.
		CommitDescriptor branchCommit = parseCommit(query.getStringParameter("t"));

		JavaScriptSourceMappingIndex sourceMapIndex = openSourceMapIndex(branchCommit);

		// getSourceMap yields null when nothing is stored for this version and file (the overwrite
		// check relies on that), so such a request serializes a null map.
		return serializeObjectToHttp(sourceMapIndex.getSourceMap(version, generatedFileName), query);
	}

	// Opens the mapping index for reading at the branch head and writing at the given timestamp. A
	// storage failure is reported to the caller as a failed precondition naming the project, not
	// as a storage error.
	private JavaScriptSourceMappingIndex openSourceMapIndex(CommitDescriptor branchCommit)
			throws PreconditionFailedException {
		try {
			return openProjectIndex(JavaScriptSourceMappingIndex.class,
					HistoryAccessOption.readHeadWriteTimestamp(branchCommit.getBranchName(), branchCommit.getTimestamp()));
		} catch (StorageException e) {
			throw new PreconditionFailedException("Upload failed. Probably the CQSE JavaScript Profiler is not enabled" +
					" as a Test Coverage tool in the analysis configuration for project " +
					getServiceInfo().getProjectId() + ".", e);
		}
	}

	private HttpResult processUpload(HttpQuery query)
			throws BadRequestException, InternalServiceException, PreconditionFailedException, StorageException {

		query.requireParameter(VERSION_PARAMETER_NAME);
		query.requireParameter("t");

		CommitDescriptor branchCommit = parseCommit(query.getStringParameter("t"));

		JavaScriptSourceMappingIndex sourceMapIndex = null;
		try {
			// This is the same opening as openSourceMapIndex with a different error message, so a
			// project without the index rejects the upload before any part is read.
			sourceMapIndex = openProjectIndex(JavaScriptSourceMappingIndex.class,
					HistoryAccessOption
							.readHeadWriteTimestamp(branchCommit.getBranchName(), branchCommit.getTimestamp()));
		} catch (StorageException e) {
			throw new PreconditionFailedException(
					"Upload failed. Probably Profiler Test Coverage is not enabled in the analysis configuration for project "
							+ getServiceInfo().getProjectId() + ".",
					e);
		}

		// All parts sent under "file" are returned, one string each. With no parts the loop does
		// nothing, but the version timestamp below is still saved.
		List<String> sourceMaps = query.getMultiPartDataAsStrings(UPLOADED_SOURCE_MAP_PARAMETER);

		String appVersion = query.getStringParameter(VERSION_PARAMETER_NAME);

		// The version timestamp is written before any map is parsed, so it stays recorded even if
		// a later map is rejected as a bad request.
		saveApplicationVersionTimestamp(appVersion, branchCommit);

		for (String sourceMap : sourceMaps) {

			// A malformed map aborts the request with a bad request, while the maps from earlier
			// iterations have already been passed to putMapping.
			JavaScriptSourceMap map = deserializeSourceMap(sourceMap);

			// This only logs a warning, and the new map replaces the stored one either way.
			checkSourceMapOverwriting(sourceMapIndex, appVersion, map.getFile());

			// Lines that do not exist are only logged, and the map is still stored.
			checkForInvalidLines(map, branchCommit);

			// The key is the map's own file field, not the name of the uploaded part. Two parts
			// with the same file field in one request leave the later one stored, after an
			// overwrite warning.
			sourceMapIndex.putMapping(appVersion, map.getFile(), map);
		}

		return createSuccessResult();
	}

	// Turns one uploaded JSON string into a source map whose mappings are already decoded, or
	// throws BadRequestException.
	private static JavaScriptSourceMap deserializeSourceMap(String sourceMap) throws BadRequestException {
		JavaScriptSourceMap map;
		try {
			// Both parsing and mapping decoding sit inside the try, so a SolmeRioException from
			// either becomes a bad request.
			map = JsonUtils.deserializeFromJsonWithNullCheck(sourceMap, JavaScriptSourceMap.class);
			// The decoded segments are kept on the map because checkForInvalidLines iterates over
			// getDecodedMapping and would otherwise have nothing to read.
			map.setDecodedMapping(JavaScriptSourceMapUtils.decodeSourceMap(map.getMappings()));
		} catch (SolmeRioException e) {
			throw new BadRequestException("JSON deserialization of the uploaded source map(s) failed."
					+ " Please check that they are in the correct JSON format", e);
		}
		return map;
	}

	/** Checks if the source map files refer to line numbers that don't exist */
	private void checkForInvalidLines(JavaScriptSourceMap sourceMap, CommitDescriptor branchCommit)
			throws StorageException {
		Map<String, Integer> maxLineByFile = new HashMap<>();
		for (List<Base64DecodedSegment> segmentList : sourceMap.getDecodedMapping()) {
			for (Base64DecodedSegment segment : segmentList) {
				// Null segments are skipped and contribute no line.
				if (segment == null) {
					continue;
				}
				// The segment's original file index selects the file name from the map's sources
				// list.
				String originalSourceFile = sourceMap.getSources().get(segment.getOriginalFileIndex());
				int originalLineNumber = segment.getOriginalLineNumber();
				// merge keeps the larger of the stored and the new line number, and inserts the
				// line when the file is seen for the first time.
				maxLineByFile.merge(originalSourceFile, originalLineNumber, Math::max);
			}
		}
		HistoryAccessOption accessOption =
				HistoryAccessOption.readHeadWriteTimestamp(branchCommit.getBranchName(), branchCommit.getTimestamp());
		// The token element index is opened under "content" with the same branch and timestamp,
		// and gives the file text used to count lines.
		TokenElementIndex tokenElementIndex =
				openProjectIndex(TokenElementIndex.class, "content", accessOption);
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, accessOption);
		// Each file is checked on its own, and every outcome is logged only, so this step never
		// rejects the upload.
		for (String originalSourceFile : maxLineByFile.keySet()) {
			int maxLineInSourceMap = maxLineByFile.get(originalSourceFile);
			ensureLineExists(originalSourceFile, maxLineInSourceMap, pathLookupIndex, tokenElementIndex);
		}
	}

	/** Checks if the given line (one-indexed) exists in the file with the given original path. */
	private void ensureLineExists(String originalSourceFile, int line, PathLookupIndex pathLookupIndex,
			TokenElementIndex tokenElementIndex) throws StorageException {
		// A null result means the source path has no unique uniform path, and that file is
		// skipped.
		String uniformPath = lookupUniformPath(originalSourceFile, pathLookupIndex);
		if (uniformPath == null) {
			return;
		}
		TokenElementInfo info = tokenElementIndex.getValue(uniformPath);
		// A path that is known but has no content is logged as an error and skipped, not thrown.
		if (info == null) {
			getLogger().error("Found uniform path " + uniformPath
					+ " in PathLookupIndex but didn't find any content in the TokenElementIndex. This is a bug");
			return;
		}
		// Example: for a file of 40 lines, a map line of 42 logs a warning, while 40 or less
		// passes silently.
		int lastLine = info.calculateNumberOfLines();
		if (line > lastLine) {
			getLogger().warn("The source map refers to line " + line + " in file " + originalSourceFile
					+ ". This file is mapped to the Melnevo uniform path " + uniformPath
					+ " which ends with line " + lastLine + ". This likely means that your source map is erroneous"
					+ " and may happen if you only configured source maps for parts of your build pipeline."
					+ " Using erroneous source maps may lead to incorrect or discarded test coverage.");
		}
	}

	private String lookupUniformPath(String originalSourceFile, PathLookupIndex pathLookupIndex)
			throws StorageException {
		// The second element of the lookup result holds the candidate uniform paths for the
		// original source name.
		Optional<Pair<String, List<String>>> pathLookupResult = pathLookupIndex.lookupPath(originalSourceFile);
		if (!pathLookupResult.isPresent()) {
			return null;
		}
		List<String> matches = pathLookupResult.get().getSecond();
		// Anything other than exactly one candidate logs a warning and returns null, so coverage
		// is only mapped to an unambiguous file.
		if (matches.size() != 1) {
			getLogger().warn("Multiple matching uniform paths found for original source file " + originalSourceFile
					+ " mentioned in source map. Matching Melnevo uniform paths: " + matches
					+ ". Coverage uploaded for this file will be ignored since it can't be mapped to a unique source file");
			return null;
		}
		// With exactly one element in the list, getAny returns that element.
		return CollectionUtils.getAny(matches);
	}

	/** Stores given application version with matching timestamp to given index. */
	private void saveApplicationVersionTimestamp(String appVersion, CommitDescriptor versionCommitDescriptor)
			throws StorageException {
		JavaScriptSourceMapVersionIndex versionIndex = openProjectIndex(JavaScriptSourceMapVersionIndex.class, null);
		// The version is paired with the request's commit descriptor, and the logger is handed to
		// the index for its own reporting.
		versionIndex.insertVersionTimestamp(appVersion, versionCommitDescriptor, getLogger());
	}

	/** Log if source mapping is being overwritten with an upload. */
	private void checkSourceMapOverwriting(JavaScriptSourceMappingIndex sourceMapIndex, String appVersion,
			String fileName) throws StorageException {
		// Existence is decided by a non-null getSourceMap result for the same version and file key
		// that putMapping later uses.
		boolean sourceMapAlreadyExists = sourceMapIndex.getSourceMap(appVersion, fileName) != null;
		if (sourceMapAlreadyExists) {
			getLogger().warn("An existing source map for version: " + appVersion + " and generated file: " + fileName
					+ " is being overwritten by a new upload.");
		}
	}
}
