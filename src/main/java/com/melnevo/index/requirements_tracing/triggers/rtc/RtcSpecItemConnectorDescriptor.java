package com.melnevo.index.requirements_tracing.triggers.rtc;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueCustomField;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.rtc.RtcApi;
import com.melnevo.index.issues.rtc.WorkItem;
import com.melnevo.index.requirements_tracing.tools.util.WorkItemUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Connector for the spec items of Rational Team Concert (RTC): its {@link RtcSpecItemSynchronizer} imports the work
 * items of the configured project areas and types as spec items.
 */
public class RtcSpecItemConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	/** The imported work item types: the type id, optionally followed by '=' and the abbreviation shown. */
	@AConfigExposed(name = "Item types", description = "The imported work item types: the type id, optionally"
			+ " followed by '=' and the abbreviation shown for its items (e.g. 'Requirement=REQ').")
	private final List<String> itemTypes = new ArrayList<>();

	/** The readable names of the link roles imported besides the parent link. */
	@AConfigExposed(name = "Work item links", description = "The link roles (e.g. 'Related') imported besides the"
			+ " parent link.")
	private final List<String> workItemLinks = new ArrayList<>();

	/** A condition the imported work items must meet in addition. */
	@AConfigExposed(name = "Additional field filter", description = "A condition in the query syntax of RTC's"
			+ " reportable REST interface that the imported work items must meet in addition.")
	private String additionalFieldFilter = "";

	/** Constructor. */
	public RtcSpecItemConnectorDescriptor() {
		super(EIssueTracker.RTC, null);
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Class<? extends ISolmeRioProcessor> getIssueSynchronizerClass() {
		return (Class<? extends ISolmeRioProcessor>) (Class) RtcSpecItemSynchronizer.class;
	}

	/** Adds the polling interval as the synchronizer reads it, the item types, link roles and filter. */
	@Override
	protected void configureAdditionalParameters(TriggerBuilder triggerBuilder) throws ProjectConfigurationException {
		triggerBuilder.addBlockParameter(IssueTrackerSynchronizerBase.POLLING_INTERVAL_SECONDS_PARAMETER, "value",
				Integer.toString(pollingIntervalSeconds));
		for (String itemType : itemTypes) {
			String[] idAndAbbreviation = itemType.split("=", 2);
			String id = idAndAbbreviation[0].trim();
			triggerBuilder.addBlockParameter("item-type", "id", id);
			triggerBuilder.addBlockParameter("item-type", "abbreviation", idAndAbbreviation.length > 1
					? idAndAbbreviation[1].trim() : WorkItemUtils.generateWorkItemNameAbbreviation(id));
		}
		triggerBuilder.addBlockParameters(RtcSpecItemSynchronizer.WORK_ITEM_LINKS_PARAMETER, "value", workItemLinks);
		triggerBuilder.addBlockParameter("additional-field-filter", "value", additionalFieldFilter);
	}

	/** Queries the work items of the project areas modified from now on, which needs a reachable server and access. */
	@Override
	public void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		try {
			new RtcApi(url, username, password).fetchModifiedWorkItems(getProjects(), System.currentTimeMillis(),
					new PairList<>(), Collections.emptySet(), "", Collections.emptyList());
		} catch (BugTrackerException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/** Returns the configured custom attributes that the work items of the project areas carry. */
	@Override
	protected List<IssueCustomField> fetchCustomFields(String url, String username, String password)
			throws BugTrackerException {
		PairList<String, Boolean> requested = new PairList<>();
		customFields.forEach(field -> requested.add(field, false));
		Set<String> found = new TreeSet<>();
		for (WorkItem workItem : new RtcApi(url, username, password).fetchModifiedWorkItems(getProjects(), 0,
				requested, Collections.emptySet(), "", Collections.emptyList())) {
			found.addAll(workItem.getCustomAttributes().keySet());
		}
		return CollectionUtils.map(found, name -> new IssueCustomField(name, name, false));
	}
}
