/*
 * Reads the finding churn list stored for the context's commit and returns early when there is
 * none or it added no findings. Otherwise it looks up the commit's user by the context's commit
 * user name and returns if that user may not access the project. The added findings, sorted by
 * location, become one HTML list with escaped text, which is sent as a single mail to that user.
 */
package com.melnevo.index.notifications.findings;

import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotifierBase;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;

import com.google.common.html.HtmlEscapers;

import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Notifies the author of the commit about the findings the commit added, if the author is a user who may read the
 * project.
 */
public class FindingsNotifier extends NotifierBase {

	/** Constructor. */
	public FindingsNotifier(NotificationContext notificationContext, UserAliasLookup userAliasLookup) {
		super(notificationContext, userAliasLookup);
	}

	/** {@inheritDoc} */
	@Override
	public void checkRulesAndNotify() throws StorageException {
		FindingChurnList churnList = notificationContext.getProjectStorageSystem()
				.openProjectIndex(FindingChurnListIndex.class, null).getEntry(notificationContext.getCommit());
		// A missing entry and an empty added list both mean no mail.
		if (churnList == null || churnList.getAddedFindings().isEmpty()) {
			return;
		}
		User author = notificationContext.getGlobalStorageSystem().openGlobalIndex(UserIndex.class)
				.getValue(notificationContext.getCommitUserName());
		if (!mayAccessProject(author, notificationContext.getProjectId())) {
			return;
		}
		// Plain string order, so "A.java:10" comes before "A.java:9"; this gives a stable order in
		// the mail.
		List<TrackedFinding> findings = CollectionUtils.sort(churnList.getAddedFindings(),
				(first, second) -> first.getLocationString().compareTo(second.getLocationString()));
		StringBuilder content = new StringBuilder("<p>Your commit to project "
				+ notificationContext.getProjectReadableName() + " added " + findings.size() + " "
				+ StringUtils.pluralize("finding", findings.size()) + ":</p><ul>");
		for (TrackedFinding finding : findings) {
			// Location and message go into HTML markup, so both are escaped first.
			content.append("<li>").append(escapeHtml(finding.getLocationString())).append(": ")
					.append(escapeHtml(finding.getMessage())).append("</li>");
		}
		sendEmail(author, "New findings in project " + notificationContext.getProjectReadableName(),
				content.append("</ul>").toString());
	}

	/** Escapes the characters that have a special meaning in HTML ("null" for null, as appending it gives). */
	private static String escapeHtml(String text) {
		// String.valueOf turns null into "null" rather than failing, matching what
		// StringBuilder.append would write for null.
		return HtmlEscapers.htmlEscaper().escape(String.valueOf(text));
	}
}
