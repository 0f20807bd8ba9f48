/*
 * Produces an SVG badge for the finding delta of a merge request. processCommitDelta receives the
 * source and target commits through DirectedCommitDeltaServiceBase. It computes the delta with
 * MergeRequestFindingChurnCalculator, using default filter settings and the merge base info from
 * the base class, then renders the delta with a single shared FindingBadgeCreator. A failure in
 * either computing or rendering is logged and answered with a static error badge read from bundle
 * resources. Only when that error badge itself cannot be read does the request end with an
 * InternalServiceException.
 */
package com.melnevo.service.merge_request;

import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeRequestFindingChurnCalculator;
import com.melnevo.service.BundleContext;
import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;
import com.melnevo.service.findings.badge.FindingBadgeCreator;

import java.io.IOException;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Badge controller that returns a badge representing the finding delta between
 * the given source branch and the given target branch for a merge-request. If
 * the source branch already has a common ancestor with the target branch, the
 * comparison will only consider findings in modified code since the most recent
 * ancestor for both branches.
 */
@ASolmeRioService(id = "finding-merge-request-badge.svg", type = ESolmeRioServiceType.WEB_UI, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "A service which creates badges for a findings delta, i.e. for its number of findings (newly added, unmodified, and deleted findings)."
		+ " Findings in modified code will only be reported if the modification happened since the last common"
		+ " commit with the target branch.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "SVG", description = "Returns a SVG badge.")
public class MergeRequestFindingChurnBadgeService extends DirectedCommitDeltaServiceBase {

	/** Badge creator */
	private static final FindingBadgeCreator FINDING_BADGE_CREATOR = new FindingBadgeCreator(true);

	/** {@inheritDoc} */
	@Override
	protected HttpResult processCommitDelta(HttpQuery query, CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit) throws ServiceException {

		// The delta is declared outside the try so the rendering step can use it; it is assigned
		// only when the calculation succeeds, because every failing path returns early.
		FindingDelta delta;
		try {
			FindingsCalculationInfo findingsCalculationContext = new FindingsCalculationInfo(getServiceInfo());
			// The merge base info comes from the base class and lets the calculator restrict the
			// comparison to changes since the common ancestor.
			MergeBaseInfo mergeParentInfo = getMergeBaseInfo();
			delta = MergeRequestFindingChurnCalculator.getFindingDeltaForMerge(sourceCommit, targetCommit,
					new FindingsFilterSettings(), findingsCalculationContext, mergeParentInfo);
		} catch (Exception e) {
			getLogger().error("Could not compute merge-request information for finding badge", e);
			return new HttpResult(EMimeType.SVG, readErrorBadge());
		}

		try {
			// The badge creator is static and reused by every request to this service.
			return new HttpResult(EMimeType.SVG, FINDING_BADGE_CREATOR.createBadge(delta));
		} catch (IOException e) {
			// A rendering failure is logged with its own message, which keeps it apart from
			// calculation failures in the log.
			getLogger().error("Could not create finding badge", e);
			return new HttpResult(EMimeType.SVG, readErrorBadge());
		}
	}

	/**
	 * Reads the error-badge.svg file as String
	 */
	private static String readErrorBadge() throws InternalServiceException {
		try {
			// The error badge is read from the bundle's resources on every call; nothing is
			// cached.
			return FileSystemUtils.readFile(BundleContext.getInstance().getResourceAsFile("error-badge.svg"));
		} catch (IOException e) {
			// The IOException is wrapped in an InternalServiceException, which is a
			// ServiceException and therefore leaves processCommitDelta through its throws clause.
			throw new InternalServiceException("Could not load error badge", e);
		}
	}

}
