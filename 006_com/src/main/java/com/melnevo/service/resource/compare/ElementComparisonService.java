/*
 * Compares two text elements and returns the differences between them as a list of diffs. process
 * calls fetchElement once for each side, which parses a "project/path#@#timestamp" value. If the
 * project part is "_local_", it reads a file from the server disk. Otherwise it checks project
 * read permission, opens the project storage at the head of the default branch or at a resolved
 * commit, and reads the element from the token element index. With a region parameter only a
 * region diff is built; otherwise two line-based diffs and one token-based diff are collected in
 * that order and serialized into the response.
 */
package com.melnevo.service.resource.compare;

import com.melnevo.service.audit.xclones.ExternalXCloneStatusService;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolver;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.diff.TokenBasedDiffer;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.diff.DiffDescription;
import org.solmerio.lib.commons.diff.LineBasedDiffer;
import org.solmerio.lib.commons.diff.RegionDiffer;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Compares two text elements with each other */
@ASolmeRioService(id = "compare-elements", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Compares two elements with each other. The elements are given via a full path "
		+ "including project and uniform path and (optionally) the timestamp separated by '#@#'")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<DiffDescription>", description = "Returns a list of diffs. Each diff describes the changes between both elements.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = ElementComparisonService.LEFT_PATH_PARAMETER, required = true, description = "The full path of the left element of the comparison."),
		@ASolmeRioServiceParameterDoc(name = ElementComparisonService.RIGHT_PATH_PARAMETER, required = true, description = "The full path of the right element of the comparison."),
		@ASolmeRioServiceParameterDoc(name = ElementComparisonService.REGION_PARAMETER, description = "An optional explicit region to focus on. This can be used, e.g., to highlight differences in a clone."
				+ " The format of this region is 'leftStart-leftEnd:rightStart-rightEnd', e.g. '45-67:22-43'.") })
public class ElementComparisonService extends SolmeRioServiceBase {

	/** Marker indicating access to files on the local disk. */
	private static final String LOCAL_DISK_ACCESS_MARKER = "_local_";

	/** Parameter to name left path. */
	public static final String LEFT_PATH_PARAMETER = "left";

	/** Parameter to name right path. */
	public static final String RIGHT_PATH_PARAMETER = "right";

	/**
	 * Parameter to name region.
	 * 
	 * @see {@link RegionDiffer#RegionDiffer}
	 */
	public static final String REGION_PARAMETER = "region";

	/** Pattern to parse full path with optional timestamps. */
	private static final Pattern FULL_PATH_PATTERN = Pattern.compile("^(.+?)/(.+?)(?:#@#(.+))?$");

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// fetchElement uses the global project index to turn a project alias into a project id;
		// the local-disk path never touches it.
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);

		// The left element is fetched first, so a bad left path fails the request before the right
		// path is parsed.
		TokenElementInfo leftElement = fetchElement(query, projectIndex, LEFT_PATH_PARAMETER);
		TokenElementInfo rightElement = fetchElement(query, projectIndex, RIGHT_PATH_PARAMETER);

		String region = query.getStringParameter(REGION_PARAMETER);

		// Token comparison is case sensitive as soon as either element's language is, so a
		// case-insensitive element compared with a case-sensitive one still has case differences
		// reported.
		boolean isCaseSensitive = leftElement.getLanguage().isCaseSensitive()
				|| rightElement.getLanguage().isCaseSensitive();

		List<DiffDescription> diffs = new ArrayList<>();
		// A region replaces every other diff: the response then holds exactly one entry, built
		// from a string such as "45-67:22-43".
		if (region != null) {
			diffs.add(new RegionDiffer(region).performDiff(leftElement.getText(), rightElement.getText()));
		} else {
			// regular and line-based diff
			diffs.add(new LineBasedDiffer(false).performDiff(leftElement.getText(), rightElement.getText()));
			// The two line-based differs differ only in their constructor flag, and the response
			// keeps them in this order, false first.
			diffs.add(new LineBasedDiffer(true).performDiff(leftElement.getText(), rightElement.getText()));
			// token based diff
			try {
				// An ArrayIndexOutOfBoundsException from the token differ is logged and dropped,
				// so the response then carries only the two line-based diffs.
				diffs.add(new TokenBasedDiffer(isCaseSensitive).performDiff(leftElement, rightElement));
			} catch (ArrayIndexOutOfBoundsException e) {
				getLogger().error("Error in TokenBasedDiffer: ", e);
			}
		}
		return serializeObjectToHttp(diffs, query);
	}

	/** Fetches a single element from the project's content index */
	/* package */ TokenElementInfo fetchElement(HttpQuery query, ProjectIndex projectIndex, String parameter)
			throws ServiceException, StorageException {
		// requireParameter makes the value mandatory; if the parameter is given more than once,
		// only its first value is used.
		query.requireParameter(parameter);
		String fullPath = query.getParameters().get(parameter)[0];

		// The lazy groups split at the first slash and at the "#@#" marker, e.g.
		// "proj/src/A.java#@#main:1234" gives "proj", "src/A.java" and "main:1234"; without the
		// marker group 3 is null, and a value with no slash fails to match.
		Matcher matcher = FULL_PATH_PATTERN.matcher(fullPath);
		if (!matcher.matches()) {
			throw new ServiceNotFoundException("Could not parse path for " + parameter + ": " + fullPath);
		}

		String projectOrAlias = matcher.group(1);
		String uniformPath = matcher.group(2);
		String extendedTimestamp = matcher.group(3);

		// For the local marker everything after the first slash is used as a file path on the
		// server and any timestamp part is ignored; "_local_//tmp/a.txt" yields "/tmp/a.txt",
		// while "_local_/tmp/a.txt" yields the relative "tmp/a.txt".
		if (LOCAL_DISK_ACCESS_MARKER.equals(projectOrAlias)) {
			return fetchLocalDiskElement(uniformPath);
		}

		// Read permission is checked against the name exactly as given, before the alias is
		// resolved to a project id.
		getPermissions().checkReadInProject(projectOrAlias);
		String projectId = projectIndex.resolveAlias(projectOrAlias);

		SchemaAwareStorageSystem projectStorageSystem = IndexUtils
				.openProjectStorageSystem(getServiceInfo().getStorageLayer(), projectId, new CommitResolver(), true);
		HistoryAccessOption historyAccessOption = determineHistoryAccessOption(extendedTimestamp, projectStorageSystem,
				parameter);

		TokenElementIndex contentIndex = IndexUtils.openTokenElementIndex(projectStorageSystem, historyAccessOption);

		TokenElementInfo result = contentIndex.getValue(uniformPath);
		// A missing element does not fail the request: a TEXT element whose content is this
		// message stands in, so the diff shows the message against the other side.
		if (result == null) {
			return TokenElementInfo.createWithLocalPreprocessing(uniformPath, ELanguage.TEXT,
					"element does not exist for this timestamp");
		}
		return result;
	}
	
	/** 
	 * Fetches an element from the local disk of the server.
	 */
	private TokenElementInfo fetchLocalDiskElement(String uniformPath)
			throws UnauthorizedException, BadRequestException {
		// check read access
		ExternalXCloneStatusService.checkLocalFileAccessForAuditXClones(getPermissions());
		// load file
		String text;
		try {
			// The file is read as UTF-8 only after the local file access check has passed, and the
			// element's language is then taken from the path.
			text = FileSystemUtils.readFileUTF8(new File(uniformPath));
		} catch (IOException e) {
			// Any read failure, not only a missing file, becomes a bad request carrying the path
			// and the I/O message.
			throw new BadRequestException("File not found: " + uniformPath + ": " + e.getMessage(), e);
		}

		// return created element
		return TokenElementInfo.createWithLocalPreprocessing(uniformPath, ELanguage.fromPath(uniformPath), text);
	}

	/**
	 * Determines a history access option based on an optional extended timestamp. Without a timestamp, the head of
	 * the default branch is used.
	 */
	private static HistoryAccessOption determineHistoryAccessOption(String extendedTimestamp,
			SchemaAwareStorageSystem projectStorageSystem, String parameter)
			throws BadRequestException, StorageException {
		// The commit descriptor index is needed in both cases, for the default branch name or for
		// resolving the timestamp.
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class,
				null);
		if (extendedTimestamp == null) {
			return HistoryAccessOption.readHead(commitDescriptorIndex.getDefaultBranchName());
		}

		try {
			// The index is passed as a supplier, and the resolved commit supplies both the branch
			// and the timestamp for the read option.
			CommitDescriptor commit = UnresolvedCommitDescriptorUtils.parseAndResolveCommit(extendedTimestamp,
					() -> commitDescriptorIndex);
			return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());

		} catch (NumberFormatException e) {
			// Only a NumberFormatException is turned into a bad request; any other failure during
			// resolution propagates unchanged.
			throw new BadRequestException(
					"Could not parse timestamp for " + parameter + ": " + extendedTimestamp);
		}
	}

}
