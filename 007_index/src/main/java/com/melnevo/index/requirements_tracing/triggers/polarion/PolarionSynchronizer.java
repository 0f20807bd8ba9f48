package com.melnevo.index.requirements_tracing.triggers.polarion;

import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.cleanup.IWorkItemCleanupStrategy;
import com.melnevo.index.issues.cleanup.NoOpCleanupStrategy;
import com.melnevo.index.issues.cleanup.OnceEveryDayCleanupStrategy;
import com.melnevo.index.requirements_tracing.index.PolarionCustomFieldIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemLinkRoleIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemTypeIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemLatestRevisionCacheIndex;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionSessionException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionServiceClient;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionFieldsImporter;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionImportConfiguration;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionWorkItemImporter;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;
import com.melnevo.index.issues.model.ExternalToolIssueCustomField;
import com.melnevo.wia.SpecItem;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.issue.IIssueHistoryIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Retrieves the current state of all Polarion specification items that the tracker credentials are allowed to see. The
 * updated and deleted items are passed to a result builder.
 */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class PolarionSynchronizer extends IssueTrackerSynchronizerBase<SpecItem> {

	/** The limit of how many analysis steps may be run concurrently within the JVM. */
	private static final int CONCURRENCY_LIMIT = Integer.getInteger("com.melnevo.polarion.synchronizer_concurrency_limit",
			Integer.MAX_VALUE);

	/**
	 * Used to limit the amount of analysis steps that use the spec items index to use its {@link #CONCURRENCY_LIMIT}.
	 */
	private static final Semaphore CONCURRENCY_LIMITER = new Semaphore(CONCURRENCY_LIMIT, true);

	private static final Logger LOGGER = LogManager.getLogger();

	/** {@link AnalysisStep} parameter name for {@link #cleanupEnabled}. */
	public static final String CLEANUP_ENABLED_PARAMETER = "cleanup-enabled";

	/** {@link AnalysisStep} parameter name for {@link #workItemLinkPattern}. */
	public static final String WORK_ITEM_LINK_PATTERN_PARAMETER_NAME = "workItemLinkPattern";
	/**
	 * Never change this name, because it is the magic name that the regex used to scan for links needs to include, so
	 * that we can parse & use these links.
	 */
	public static final String WORK_ITEM_ID_GROUP_NAME = "workItemId";
	/** The pattern used for parsing {@link MelnevoIssue#getDescription()} for links to spec items. */
	public static final String DEFAULT_WORK_ITEM_LINK_PATTERN = "id=\"polarion_wiki macro name=module-workitem;params=((id=(?<"
			+ WORK_ITEM_ID_GROUP_NAME + ">[^\"|]+))|[^\"])+\"";

	/** The work item history index collecting historic updates and deletes. */
	@IndexAccess(
			EIndexAccessMode.READ_WRITE)
	protected SpecItemHistoryIndex specItemHistoryIndex;

	/** Identifies the location of the Polarion documents. Determines which specification items should be fetched. */
	@StepParameterObject
	private final PolarionDocumentLocation polarionDocumentLocation = new PolarionDocumentLocation();

	/** Mapping from work item ids to work item type ids. */
	@StepParameter(value = "Included work item types")
	private PairList<String, String> includedWorkItemTypes = new PairList<>();

	/**
	 * Link role ids to import. Optional; empty unless configured.
	 */
	@StepParameter(value = "Included work item link roles", optional = true)
	private List<String> includedWorkItemLinkRoles = new ArrayList<>();

	/** This index is used to track the revision in which a certain spec item is inserted by the importer. */
	@IndexAccess(
			EIndexAccessMode.READ_WRITE)
	private SpecItemLatestRevisionCacheIndex specItemLatestRevisionCacheIndex;

	/** The previous revision of the index containing the full spec items including the history. */
	@IndexAccess(value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY, indexName = "spec-items")
	protected SpecItemIndex previousIssueIndex;

	/**
	 * The custom field ids to import from Polarion (you can also import built-in fields, so this setting is not
	 * exclusive to actual custom fields).
	 */
	@StepParameter(value = "custom-fields", optional = true)
	private List<String> includedCustomFieldIds = new ArrayList<>();

	/**
	 * The {@link Pattern} used to extract links to other {@link SpecItem Items} from their HTML description. By default
	 * looks at HTML links inside the description.
	 */
	@StepParameter(value = WORK_ITEM_LINK_PATTERN_PARAMETER_NAME, optional = true)
	private String workItemLinkPattern = DEFAULT_WORK_ITEM_LINK_PATTERN;

	/** Whether we should cleanup stale spec items. */
	@StepParameter(value = CLEANUP_ENABLED_PARAMETER, optional = true)
	protected boolean cleanupEnabled = false;

	/** The cleanup strategy that will be used when {@link #cleanupEnabled} is set. */
	@StepParameterObject
	private OnceEveryDayCleanupStrategy baseCleanupStrategy = new OnceEveryDayCleanupStrategy();

	/**
	 * The cleanup strategy that will be used during import. Will be initialized based on {@link #cleanupEnabled}.
	 */
	private IWorkItemCleanupStrategy resolvedCleanupStrategy;

	/** The index of custom fields that have been retrieved from Polarion. */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private PolarionCustomFieldIndex polarionCustomFieldIndex;

	/** The index of work item link roles that have been retrieved from Polarion. */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private PolarionWorkItemLinkRoleIndex polarionWorkItemLinkRoleIndex;

	/** The index of work item types that have been retrieved from Polarion. */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private PolarionWorkItemTypeIndex polarionWorkItemTypeIndex;

	/** Initialize {@link #resolvedCleanupStrategy} based on the other config parameters */
	@Override
	protected void init() throws BugTrackerException {
		// retrieveUpdatedItems passes resolvedCleanupStrategy into the import configuration
		// unchanged, so it has to be set before any import.
		initCleanupStrategy();
	}

	/** Chooses the cleanup strategy depending on {@link #cleanupEnabled}. */
	private void initCleanupStrategy() {
		if (cleanupEnabled) {
			resolvedCleanupStrategy = baseCleanupStrategy;
		} else {
			// With cleanup disabled, a no-op strategy is used instead of null, so the importer
			// always receives a strategy.
			resolvedCleanupStrategy = new NoOpCleanupStrategy();
		}
	}

	/** Imports {@link SpecItem SpecItems} that were updated since the last update. */
	@Override
	protected WorkItemUpdateResult<SpecItem> retrieveUpdatedItems(
			long lastScanTimestamp) throws BugTrackerException, StorageException {

		// The semaphore is static, so the limit applies across all instances in this JVM. It is
		// fair, so waiting runs get permits in arrival order, and the default of Integer.MAX_VALUE
		// means no real limit.
		try {
			CONCURRENCY_LIMITER.acquire();
		} catch (InterruptedException e) {
			LOGGER.warn("Got interrupted while waiting for the concurrency limit, returning...");
			// No permit is held on this path, so it returns before the finally block. The run
			// reports an empty result with no updates and no deletions.
			return resultBuilder().build();
		}

		// Try-with-resources closes the client before the catch and finally blocks run, so the
		// connection is gone before the permit is released.
		try (PolarionServiceClient polarionClient = new PolarionServiceClient(connectorId,
				new PolarionServiceClient.Credentials(url, userName, password))) {
			PolarionFieldsImporter fieldsImporter = new PolarionFieldsImporter(polarionDocumentLocation.getProjectId(),
					polarionClient);
			List<PolarionWorkItemType> workItemTypes = fieldsImporter.retrieveIncludedPolarionWorkItemTypes(
					polarionWorkItemTypeIndex, includedWorkItemTypes);
			// Custom field definitions are looked up for the first elements of
			// includedWorkItemTypes only, not for the type names in the second elements.
			TwoDimHashMap<String, String, ExternalToolIssueCustomField> customFields =
					fieldsImporter.retrieveAndStoreCustomFieldDefinitions(polarionCustomFieldIndex,
							includedWorkItemTypes.extractFirstList());
			List<PolarionWorkItemLinkRole> workItemLinkRoles = fieldsImporter.retrieveAndStorePolarionWorkItemLinkRoles(
					polarionWorkItemLinkRoleIndex, false);

			// The link pattern is compiled on every run. An invalid configured pattern throws
			// PatternSyntaxException, which no catch here handles, but the finally block still
			// releases the permit.
			PolarionImportConfiguration configuration = new PolarionImportConfiguration(polarionDocumentLocation,
					polarionClient, workItemTypes, new PolarionImportConfiguration.CustomFieldConfiguration(customFields,
					includedCustomFieldIds), workItemLinkRoles, includedWorkItemLinkRoles, connectorId,
					Instant.ofEpochMilli(initialTimestamp), Pattern.compile(workItemLinkPattern),
					resolvedCleanupStrategy);
			// The importer adds updates and deletions to this builder, so it must only be built
			// after importWorkItems returns.
			WorkItemUpdateResult.Builder<SpecItem> resultBuilder = resultBuilder();
			PolarionWorkItemImporter importer = new PolarionWorkItemImporter(configuration, getCurrentImportStart(),
					resultBuilder);
			importer.importWorkItems(previousIssueIndex, specItemLatestRevisionCacheIndex, lastScanTimestamp);
			return resultBuilder.build();
		} catch (PolarionServerException | PolarionSessionException | InterruptedException ex) {
			// Server, session and interrupt failures are logged and rethrown, so the run is not
			// reported as a successful import.
			LOGGER.error("Failed to import specification items: " + ex.getMessage(), ex);
			throw new BugTrackerException("Failed to import specification items: " + ex.getMessage(), ex);
		} finally {
			// This block is only reached after a successful acquire, so every permit taken is
			// returned exactly once, even when the import throws.
			CONCURRENCY_LIMITER.release();
		}
	}

	@Override
	protected IssueIndexBase<SpecItem> getWorkItemIndex() {
		// This is the previous revision's read-only spec-items index, not one written by this
		// step.
		return previousIssueIndex;
	}

	@Override
	protected IIssueHistoryIndex<SpecItem> getIssueHistoryIndex() {
		return specItemHistoryIndex;
	}

}
