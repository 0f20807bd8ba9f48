/*
 * Builds a usage report for this instance and returns it as JSON with a checksum inserted. collect
 * always writes the instance id, license signature and version, then addDetailsIfConfigured runs
 * each optional section only when its flag in the reporting option is set; a StorageException
 * inside one section is logged and only that section is left out. Sections either read global
 * indexes (user activity, system info, user agents, SAP versions, global logs) or walk the
 * projects from listProjectsAndStorageSystems, which builds its project list once per collector
 * and reuses it. Committer counting first adds aliases from commit emails, then resolves commit
 * authors per period.
 */
package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.options.InstanceIdOption;
import com.melnevo.index.BundleContext;
import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.issues.IssueQueryIndex;
import com.melnevo.index.parse_log.ParseLogIndex;
import com.melnevo.index.repository.sap.abapsystem.SapVersionIndex;

import java.io.Serializable;
import java.time.Period;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.ProjectServiceLogIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.license.License;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.index.system_info.JavaSystemInfoFragment;
import org.solmerio.engine.index.system_info.OperatingSystemInfoFragment;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.index.system_info.SystemInfoIndex;
import org.solmerio.engine.index.tests.TestExecutionIndexes;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.index.ServiceLogIndex;
import org.solmerio.engine.service.index.UserAgentsIndex;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserLastActivityIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.function.RunnableWithException;

/**
 * Collects usage data.
 */
@SuppressWarnings("OptionalGetWithoutIsPresent")
public class UsageDataCollector {

	/**
	 * Shared by every section; failed sections and failed projects are logged here instead of
	 * failing the whole report.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Used to open each project's storage system when the project cache is first built.
	 */
	private final IndexLayer indexLayer;

	private final ServerOptionIndex optionIndex;

	/**
	 * Opened once in the constructor; every global index read by this collector comes from it.
	 */
	private final GlobalStorageSystem globalStorageSystem;

	/**
	 * Null until the first call of listProjectsAndStorageSystems, then holds every project that
	 * was not being deleted or reanalyzed at that moment; it is not rebuilt, so projects added
	 * later are not seen by this collector instance.
	 */
	private PairList<ProjectInfo, ProjectStorageSystem> projectsAndStorageSystemsCache;

	/**
	 * Resolves commit emails to users; updateUserAlias adds aliases to those users before
	 * collectAuthors reads them, so both passes must go through this same lookup.
	 */
	private final UserAliasLookup userAliasLookup;

	/** Commits from these users do not count towards actual human users. */
	private static final Set<String> SAP_TECHNICAL_USERS = Set.of("ABAP Importer", "DDIC", "SAP*");

	/**
	 * Opening the global storage system can throw, in which case no collector is created; the
	 * option index and alias lookup both depend on it, so it must be opened first.
	 */
	public UsageDataCollector(IndexLayer indexLayer) throws StorageException {
		this.indexLayer = indexLayer;
		this.globalStorageSystem = indexLayer.openGlobalStorageSystem();
		this.optionIndex = IndexUtils.openServerOptionIndex(globalStorageSystem);
		this.userAliasLookup = UserAliasLookup.createInstance(globalStorageSystem);
	}

	/**
	 * Determines the number of users active during the given duration before now.
	 *
	 * @param since                   Description of the timespan that the user activity is from.
	 * @param duration                Duration to determine the active user count for.
	 * @param lastActivityTimestamps  List of logged user activity timestamps.
	 */
	public static UserActivity calculateActiveUsers(String since, TemporalAmount duration,
			List<Long> lastActivityTimestamps) {
		// Pairs the count with its label, e.g. a label for the last week and the number of users
		// seen since then.
		return new UserActivity(since, calculateActiveUsers(duration, lastActivityTimestamps));
	}

	/**
	 * Determines the number of users active during the given duration before now.
	 *
	 * @param lastActivityTimestamps Timestamps of when users were active the last time.
	 */
	public static int calculateActiveUsers(TemporalAmount duration, List<Long> lastActivityTimestamps) {
		// Threshold is now minus the duration in epoch milliseconds; only timestamps strictly
		// after it count. Example: duration one day, now 10:00 today, so a timestamp of exactly
		// 10:00 yesterday is not counted, 10:01 yesterday is. An empty list gives 0; the long
		// count is narrowed to int.
		long threshold = DateTimeUtils.zonedNow().minus(duration).toInstant().toEpochMilli();
		return (int) lastActivityTimestamps.stream().mapToLong(Long::longValue).filter(x -> x > threshold).count();
	}

	/** Returns the collected data as JSON. */
	public String collect(UsageDataReportingOption option) throws StorageException {
		// The report is keyed by the instance id, so it is asserted non-null before anything else
		// is gathered.
		String instanceId = InstanceIdOption.getId(optionIndex);
		CCSMAssert.isNotNull(instanceId);

		// Without a license the license id stays null and the report is still built.
		License license = LicenseManager.getInstance().getLicense();
		String licenseId = null;
		if (license != null) {
			licenseId = license.getSignatureString();
		}
		String version = BundleContext.getInstance().getMelnevoVersionDetails();
		UsageData usageInfo = new UsageData(instanceId, licenseId, version);

		// Optional sections are added before serialization so that the checksum below covers them.
		addDetailsIfConfigured(usageInfo, option);

		// The checksum is inserted into the finished JSON string, so it must come after all
		// sections are set on the data object.
		return InstanceInformationCollectionUtils.insertCheckSum(JsonUtils.serializeToJSON(usageInfo));
	}

	/** Collects and adds details as configured in the {@link UsageDataReportingOption}. */
	private void addDetailsIfConfigured(UsageData usageInfo, UsageDataReportingOption option) {
		// Users and developers share one flag and one runnable: if reading user activity throws,
		// the developer count is skipped as well because the exception leaves the lambda early.
		addOptionalData(option.includeUsers, "user count info", () -> {
			usageInfo.setUsers(collectUserCountInfo());
			usageInfo.setDevelopers(collectDeveloperCountInfo());
		});
		addOptionalData(option.includeSystem, "system information",
				() -> usageInfo.setSystemInformation(collectSystemInformation()));
		addOptionalData(option.includeUserAgents, "user agent information",
				() -> usageInfo.setUserAgentInformation(collectUserAgentInformation()));
		addOptionalData(option.includeSapVersions, "SAP version information",
				() -> usageInfo.setSapVersions(collectSapVersions()));
		addOptionalData(option.includeProjects, "project configuration info",
				() -> usageInfo.setProjects(collectProjectConfigurationInfo()));
		addOptionalData(option.includeFeatures, "feature usage info",
				() -> usageInfo.setFeatures(collectFeatureUsageInfo()));
		addOptionalData(option.includeErrors, "error info",
				() -> usageInfo.setErrors(collectErrorInfo()));
	}

	/**
	 * Runs a section only when its flag is true; only StorageException is caught, so any other
	 * exception from a section still aborts collect.
	 */
	private static void addOptionalData(boolean include, String description,
			RunnableWithException<StorageException> dataAddRunnable) {
		if (!include) {
			return;
		}
		try {
			dataAddRunnable.run();
		} catch (StorageException e) {
			LOGGER.error("Could not collect " + description + "! Skipping this part.", e);
		}
	}

	/**
	 * Returns the number of users that were active during the given periods of time.
	 */
	private UserCounts collectUserCountInfo() throws StorageException {
		// The second value of each entry is a user's last activity time; the first value is not
		// used here.
		UserLastActivityIndex lastActivityIndex =
				globalStorageSystem.openGlobalIndex(UserLastActivityIndex.class);
		List<Long> lastActivityTimestamps = lastActivityIndex.getAllEntries().extractSecondList();

		// Each period is counted from the same list, so one user appears at most once per period.
		int lastDay = calculateActiveUsers(Period.ofDays(1), lastActivityTimestamps);
		int lastWeek = calculateActiveUsers(DurationUtils.ONE_WEEK, lastActivityTimestamps);
		int lastMonth = calculateActiveUsers(DurationUtils.ONE_MONTH, lastActivityTimestamps);
		int lastQuarter = calculateActiveUsers(Period.ofMonths(3), lastActivityTimestamps);
		int lastYear = calculateActiveUsers(DurationUtils.ONE_YEAR, lastActivityTimestamps);

		return new UserCounts(lastDay, lastWeek, lastMonth, lastQuarter, lastYear);
	}

	/**
	 * Returns the number of unique committers in the given periods of time, either for all projects (if {@code
	 * projectIdsToInclude} is empty) or for the given projects.
	 */
	private CommittersPerPeriod collectCommitterCountInfoByPeriod(Set<String> projectIdsToInclude) throws StorageException {
		// First pass, over the selected projects: adds aliases from the last year of commits, the
		// longest reported period. It runs for every project before any authors are resolved, so
		// an alias learned in one project also applies when counting another.
		listProjectsAndStorageSystems(projectIdsToInclude).forEach((projectInfo, storageSystem) -> {
			try {
				RepositoryLogIndex logIndex = storageSystem.openProjectIndex(RepositoryLogIndex.class, null);
				// The time is taken per project, so each project's windows end at a slightly
				// different instant.
				ZonedDateTime now = DateTimeUtils.zonedNow();
				updateUserAlias(logIndex, now.minusYears(1).toInstant().toEpochMilli());
			} catch (StorageException e) {
				LOGGER.error("Could not determine developer count for project " +
						projectInfo.getInternalId() + ". Skipping!", e);
			}
		});

		// Second pass: collects the resolved committers of every project into one shared set per
		// period, so someone committing to several projects counts once.
		CommittersPerPeriod authorCollection = new CommittersPerPeriod();
		listProjectsAndStorageSystems(projectIdsToInclude).forEach((projectInfo, storageSystem) -> {
			try {
				RepositoryLogIndex logIndex = storageSystem.openProjectIndex(RepositoryLogIndex.class, null);
				ZonedDateTime now = DateTimeUtils.zonedNow();
				authorCollection.collectCommittersAtTime(now, logIndex);
			} catch (StorageException e) {
				LOGGER.error("Could not determine developer count for project " +
						projectInfo.getInternalId() + ". Skipping!", e);
			}
		});

		return authorCollection;
	}

	/**
	 * For each code commit since the given time, adds the commit author as alias to the user resolved from the
	 * commit's email address, if that user's username differs from the author.
	 */
	private void updateUserAlias(RepositoryLogIndex index, long time) throws StorageException {
		// Reads entries from the given time up to the end of the log, keeps only non-empty code
		// commits, and drops the import author and the SAP technical users; collectAuthors applies
		// the same filter, and the two must stay in step or aliases and counts will disagree.
		index.<RepositoryLogEntryAggregate>getEntries(time, Long.MAX_VALUE).stream()
				.filter(UsageDataCollector::isNonEmptyCodeCommit)
				.map(logEntry -> new Pair<>(logEntry.getAuthor(), logEntry.getEmail()))
				.filter(authorAndEmail -> !authorAndEmail.getFirst().equals("Melnevo import") &&
						!SAP_TECHNICAL_USERS.contains(authorAndEmail.getFirst()))
					.forEach(this::addAliasFromEmail);
	}
	
	/**
	 * Looks up the user by the commit email; if one is found whose username differs from the
	 * commit author, the author is added as an alias. Example: email resolves to user "u1", author
	 * is "Dev One", so "Dev One" becomes an alias of "u1"; if the author were "u1" nothing is
	 * added.
	 */
	private void addAliasFromEmail(Pair<String, String> authorAndEmail) {
		Optional<User> user = Optional.ofNullable(userAliasLookup.resolveAliasToUser(authorAndEmail.getSecond()));
		if (user.isPresent() && !user.get().getUsername().equals(authorAndEmail.getFirst())) {
			user.get().addAliases(authorAndEmail.getFirst());
		}
	}

	/** This method applies very basic matching between git user names and the emails to deduplicate committers. */
	private Set<CommitterDisplayName> collectAuthors(RepositoryLogIndex index, long time) throws StorageException {
		// Distinct (author, email) pairs are gathered first, so many commits by the same pair are
		// resolved only once.
		Set<Pair<String, String>> collect = index.<RepositoryLogEntryAggregate>getEntries(time, Long.MAX_VALUE).stream()
				.filter(UsageDataCollector::isNonEmptyCodeCommit)
				.map(logEntry -> new Pair<>(logEntry.getAuthor(), logEntry.getEmail()))
				.filter(authorAndEmail -> !authorAndEmail.getFirst().equals("Melnevo import") &&
						!SAP_TECHNICAL_USERS.contains(authorAndEmail.getFirst()))
				.collect(Collectors.toSet());
		// Different pairs that resolve to equal display names collapse in this set, e.g. two
		// emails of one known user count as one committer.
		return collect.stream()
				.map(this::findUserByAuthorAndEmail)
				.collect(Collectors.toSet());
	}

	/** Matches the given author to a known Melnevo user.  */
	private CommitterDisplayName findUserByAuthorAndEmail(Pair<String, String> authorAndEmail) {
		// The email lookup wins: a matched user yields username, full name and aliases; only when
		// the email resolves to no user is the author name resolved instead.
		Optional<User> user = Optional.ofNullable(userAliasLookup.resolveAliasToUser(authorAndEmail.getSecond()));
		return user.map(value -> new CommitterDisplayName(value.getUsername(), value.getFullName(), value.getAliases()))
				.orElseGet(() -> userAliasLookup.resolveUsernameToCommitter(authorAndEmail.getFirst()));
	}

	/**
	 * Entries with no commit types are treated as non-code commits.
	 */
	private static boolean isNonEmptyCodeCommit(RepositoryLogEntryAggregate entry) {
		return !entry.isEmpty() && entry.getCommitTypes() != null &&
				entry.getCommitTypes().contains(ECommitType.CODE_COMMIT);
	}

	/**
	 * Collects the number of unique code committers in multiple time spans.
	 */
	public UserCounts collectDeveloperCountInfo() throws StorageException {
		// An empty project set means all projects.
		return collectDeveloperCountInfo(CollectionUtils.emptySet());
	}

	/**
	 * Collects the number of unique code committers in multiple time spans.
	 */
	private UserCounts collectDeveloperCountInfo(Set<String> projectIds) throws StorageException {
		// Order of the counts is day, week, month, quarter, year, matching the UserCounts
		// constructor.
		CommittersPerPeriod info = collectCommitterCountInfoByPeriod(projectIds);
		return new UserCounts(
				info.getCommitterCountForPeriod(EUserActivityPeriods.LAST_DAY),
				info.getCommitterCountForPeriod(EUserActivityPeriods.LAST_WEEK),
				info.getCommitterCountForPeriod(EUserActivityPeriods.LAST_MONTH),
				info.getCommitterCountForPeriod(EUserActivityPeriods.LAST_QUARTER),
				info.getCommitterCountForPeriod(EUserActivityPeriods.LAST_YEAR));
	}

	/** Return the developer names in the last quarter. */
	public List<CommitterDisplayName> getLastQuarterCommitterNames() throws StorageException {
		// An empty set selects all projects.
		return getLastQuarterCommitterNames(CollectionUtils.emptySet());
	}

	/** Return the developer names in the last quarter for a set of projects. */
	public List<CommitterDisplayName> getLastQuarterCommitterNames(Set<String> forProjectIds)
			throws StorageException {
		// Both committer passes run for the selected projects even though only the quarter is
		// returned.
		CommittersPerPeriod info = collectCommitterCountInfoByPeriod(forProjectIds);
		// The quarter set is copied into a new list, which is then sorted; the caller owns the
		// result.
		var developerNames = new ArrayList<>(info.getCommittersByPeriod(EUserActivityPeriods.LAST_QUARTER));
		CollectionUtils.sort(developerNames);
		return developerNames;
	}

	/** Provides the committer count per time period. */
	private class CommittersPerPeriod {
		/**
		 * Sets per period are created on first use and then merged into, so repeated calls add
		 * projects rather than replace them.
		 */
		private final Map<EUserActivityPeriods, Set<CommitterDisplayName>> committersByPeriod = new HashMap<>();

		/**
		 * Scans the log five times, with windows of 1 day, 7 days, 1 month, 3 months and 1 year
		 * before now, each adding to its period's set.
		 */
		private void collectCommittersAtTime(ZonedDateTime now, RepositoryLogIndex logIndex)
				throws StorageException {
			committersByPeriod.computeIfAbsent(EUserActivityPeriods.LAST_DAY, periods -> new HashSet<>())
					.addAll(collectAuthors(logIndex, now.minusDays(1L).toInstant().toEpochMilli()));
			committersByPeriod.computeIfAbsent(EUserActivityPeriods.LAST_WEEK, periods -> new HashSet<>())
					.addAll(collectAuthors(logIndex, now.minusDays(7).toInstant().toEpochMilli()));
			committersByPeriod.computeIfAbsent(EUserActivityPeriods.LAST_MONTH, periods -> new HashSet<>())
					.addAll(collectAuthors(logIndex, now.minusMonths(1).toInstant().toEpochMilli()));
			committersByPeriod.computeIfAbsent(EUserActivityPeriods.LAST_QUARTER, periods -> new HashSet<>())
					.addAll(collectAuthors(logIndex, now.minusMonths(3).toInstant().toEpochMilli()));
			committersByPeriod.computeIfAbsent(EUserActivityPeriods.LAST_YEAR, periods -> new HashSet<>())
					.addAll(collectAuthors(logIndex, now.minusYears(1).toInstant().toEpochMilli()));
		}

		/** Returns the committers for the given period. */
		private Set<CommitterDisplayName> getCommittersByPeriod(EUserActivityPeriods period) {
			// A period with no collected projects yields an empty set, so its count is 0 rather
			// than an error.
			return committersByPeriod.getOrDefault(period, Collections.emptySet());
		}

		/** Returns the number of committers for the given period. */
		private int getCommitterCountForPeriod(EUserActivityPeriods period) {
			return getCommittersByPeriod(period).size();
		}
	}

	/**
	 * Collects general information about the operating system and JVM of this Melnevo instance.
	 */
	private SystemInformation collectSystemInformation() throws StorageException {
		// Each value stays "unknown" when no fragment of its type exists; if several fragments of
		// one type exist, the last one read wins.
		String javaVersion = "unknown";
		String operatingSystem = "unknown";

		SystemInfoIndex index = globalStorageSystem.openGlobalIndex(SystemInfoIndex.class);
		for (SystemInfoFragmentBase fragment : index.getAllValidFragments()) {
			if (fragment instanceof JavaSystemInfoFragment) {
				JavaSystemInfoFragment javaFragment = (JavaSystemInfoFragment) fragment;
				javaVersion = javaFragment.getJvmNameAndVersion();
			} else if (fragment instanceof OperatingSystemInfoFragment) {
				OperatingSystemInfoFragment osFragment = (OperatingSystemInfoFragment) fragment;
				operatingSystem = osFragment.getDescription();
			}
		}

		return new SystemInformation(javaVersion, operatingSystem);
	}

	/**
	 * Collects the frequency with which different user agents have been seen in http requests this system serves.
	 *
	 * @return A map of user agent descriptions to the frequency with which they have been seen.
	 */
	private Map<String, Integer> collectUserAgentInformation() throws StorageException {
		UserAgentsIndex userAgentsIndex = globalStorageSystem.openGlobalIndex(UserAgentsIndex.class);
		// The counter of user agent strings is turned into a plain map from agent to frequency.
		return userAgentsIndex.getUserAgentFrequency().toMap();
	}

	/** Returns the collected SAP versions. */
	private SapVersionCounts collectSapVersions() throws StorageException {
		SapVersionIndex sapVersionIndex = globalStorageSystem.openGlobalIndex(SapVersionIndex.class);
		// Two separate frequency counters, one for ABAP versions and one for connector versions,
		// are passed through as they are.
		CounterSet<String> abapVersionFrequency = sapVersionIndex.getAbapVersionFrequency();
		CounterSet<String> connectorVersionFrequency = sapVersionIndex.getConnectorVersionFrequency();
		return new SapVersionCounts(abapVersionFrequency, connectorVersionFrequency);
	}

	/**
	 * Collects information about various configuration settings.
	 */
	private ProjectConfigurationOverview collectProjectConfigurationInfo() throws StorageException {
		// The project count covers all cached projects, including ones whose configuration later
		// fails to load.
		ProjectConfigurationOverview projectConfigurationInfo =
				new ProjectConfigurationOverview(listProjectsAndStorageSystems().size());

		// Profile names go into a set so each profile is loaded once however many projects share
		// it.
		Set<String> usedAnalysisProfiles = new HashSet<>();
		listProjectsAndStorageSystems().forEach((projectInfo, storageSystem) ->
				extractFromProjectConfiguration(projectInfo, storageSystem, projectConfigurationInfo,
						usedAnalysisProfiles));

		AnalysisProfileIndex analysisProfileIndex =
				globalStorageSystem.openGlobalIndex(AnalysisProfileIndex.class);
		for (AnalysisProfile analysisProfile :
				analysisProfileIndex.getValues(new ArrayList<>(usedAnalysisProfiles))) {
			// A name with no stored profile comes back null and is skipped; languages of all used
			// profiles are merged into one collection.
			if (analysisProfile != null) {
				projectConfigurationInfo.getLanguages().addAll(analysisProfile.getLanguages());
			}
		}

		return projectConfigurationInfo;
	}

	private static void extractFromProjectConfiguration(ProjectInfo projectInfo,
			ProjectStorageSystem projectStorageSystem, ProjectConfigurationOverview projectConfigurationInfo,
			Set<String> usedAnalysisProfiles) {
		// On a failed read the project is logged and left out, and the remaining projects are
		// still processed.
		MetaIndex metaIndex = null;
		ProjectConfiguration projectConfiguration;
		try {
			metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
			projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
		} catch (StorageException e) {
			LOGGER.error(
					"Could not determine project configuration of " + projectInfo.getInternalId() + ". Skipping!", e);
			return;
		}

		usedAnalysisProfiles.add(projectConfiguration.getAnalysisProfileName());

		// A connector's type string is compared with the readable names of both enums, so a type
		// can count as a repository, an issue tracker, both or neither.
		for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
			for (ERepositoryConnector connector : ERepositoryConnector.values()) {
				if (connector.getReadableName().equals(connectorConfiguration.getType())) {
					projectConfigurationInfo.getRepositories().add(connector);
				}
			}

			for (EIssueTracker tracker : EIssueTracker.values()) {
				if (tracker.getReadableName().equals(connectorConfiguration.getType())) {
					projectConfigurationInfo.getIssueTrackers().add(tracker);
				}
			}
		}
	}

	/**
	 * Collects general information about this Melnevo instance.
	 */
	private FeatureUsageCounts collectFeatureUsageInfo() throws StorageException {
		// Issue queries and architectures are summed over projects; the other three count projects
		// that have the feature.
		int architectures = 0;
		int issueQueries = 0;
		int projectsWithNonCodeMetrics = 0;
		int projectsWithTestResults = 0;
		int projectsWithTestCoverage = 0;

		PairList<ProjectInfo, ProjectStorageSystem> projectsAndSystems = listProjectsAndStorageSystems();
		for (int i = 0; i < projectsAndSystems.size(); i++) {
			ProjectStorageSystem storageSystem = projectsAndSystems.getSecond(i);
			// A failure in one project skips its remaining checks, but counts already added for it
			// stay, e.g. its issue queries when the architecture read fails.
			try {
				// Read first because architectures, non-code metrics and test results are all read
				// at the head of this branch.
				String branchName = getDefaultBranchName(storageSystem);
				issueQueries += getIssueQueryCount(storageSystem);
				architectures += getArchitectureCount(storageSystem, branchName);
				if (hasNonCodeMetrics(storageSystem, branchName)) {
					projectsWithNonCodeMetrics++;
				}
				if (hasTestResults(storageSystem, branchName)) {
					projectsWithTestResults++;
				}
				if (hasTestCoverage(storageSystem)) {
					projectsWithTestCoverage++;
				}
			} catch (StorageException e) {
				LOGGER.error(
						"Failed to extract project information for project " + projectsAndSystems.getFirst(i)
								.getInternalId() +
								"! Skipping.", e);
			}
		}
		return new FeatureUsageCounts(architectures, issueQueries, projectsWithNonCodeMetrics, projectsWithTestResults,
				projectsWithTestCoverage);
	}

	private static int getArchitectureCount(ProjectStorageSystem storageSystem, String branchName)
			throws StorageException {
		// Counts the keys present at the head of the given branch.
		ArchitectureAssessmentIndex architectureAssessmentIndex =
				storageSystem.openProjectIndex(ArchitectureAssessmentIndex.class, HistoryAccessOption.readHead(branchName));
		return architectureAssessmentIndex.getAllKeys().size();
	}

	private static int getIssueQueryCount(ProjectStorageSystem storageSystem) throws StorageException {
		// Issue queries are counted without a branch.
		return storageSystem.openProjectIndex(IssueQueryIndex.class, null).getAllKeys().size();
	}

	private static String getDefaultBranchName(ProjectStorageSystem storageSystem) throws StorageException {
		return storageSystem.openProjectIndex(CommitDescriptorIndex.class, null).getDefaultBranchName();
	}

	private static boolean hasNonCodeMetrics(ProjectStorageSystem projectStorageSystem, String branchName)
			throws StorageException {
		// A project has non-code metrics when the root of its process artifact directory has any
		// children at the branch head.
		return containerIndexNotEmpty(projectStorageSystem.openProjectIndex(
				ProcessArtifactIndexes.PROCESS_ARTIFACT_DIRECTORY_INDEX_TYPE, "process-dir",
				HistoryAccessOption.readHead(branchName)));
	}

	private static boolean hasTestResults(ProjectStorageSystem projectStorageSystem, String branchName)
			throws StorageException {
		// Same root-children test, on the test execution directory.
		return containerIndexNotEmpty(projectStorageSystem.openProjectIndex(
				TestExecutionIndexes.TEST_EXECUTION_DIRECTORY_INDEX_TYPE, "test-execution-dir",
				HistoryAccessOption.readHead(branchName)));
	}

	private static boolean containerIndexNotEmpty(ContainerIndex index) throws StorageException {
		// Reads the root container entry; a missing root or one without children both mean no
		// data.
		ContainerInfo rootValue = index.getValue("");
		return rootValue != null && rootValue.getChildren().size() > 0;
	}

	private static boolean hasTestCoverage(ProjectStorageSystem projectStorageSystem) throws StorageException {
		ExternalAnalysisPartitionIndex index =
				projectStorageSystem.openProjectIndex(ExternalAnalysisPartitionIndex.class, null);
		// Any coverage partition in the external analysis index counts as test coverage.
		return !index.getCoveragePartitions().isEmpty();
	}

	/**
	 * Collects information about error frequencies at a global level and for each project.
	 */
	private ErrorStatistics collectErrorInfo() throws StorageException {
		WorkerLogIndex workerLogIndex = globalStorageSystem.openGlobalIndex(WorkerLogIndex.class);
		// Log level counts are arrays indexed by the ordinal of the log level enum.
		int[] globalWorkerLogFrequencies = workerLogIndex.getLogLevelFrequencies();
		int workerLogErrors = globalWorkerLogFrequencies[LogIndexBase.EIndexLogLevel.ERROR.ordinal()];
		int workerLogWarnings = globalWorkerLogFrequencies[LogIndexBase.EIndexLogLevel.WARN.ordinal()];

		ServiceLogIndex serviceLogIndex = globalStorageSystem.openGlobalIndex(ServiceLogIndex.class);
		int[] globalServiceLogFrequencies = serviceLogIndex.getLogLevelFrequencies();
		int serviceLogErrors = globalServiceLogFrequencies[LogIndexBase.EIndexLogLevel.ERROR.ordinal()];
		int serviceLogWarnings = globalServiceLogFrequencies[LogIndexBase.EIndexLogLevel.WARN.ordinal()];

		// Counts all parse log entries of each project as warnings.
		int parseLogWarnings = 0;

		PairList<ProjectInfo, ProjectStorageSystem> projectsAndSystems = listProjectsAndStorageSystems();
		for (int i = 0; i < projectsAndSystems.size(); i++) {
			ProjectStorageSystem storageSystem = projectsAndSystems.getSecond(i);
			// Each project's worker, service and parse logs are added to the global totals; a
			// failure partway leaves the sums already added for that project in place.
			try {
				ProjectWorkerLogIndex projectWorkerLogIndex =
						storageSystem.openProjectIndex(ProjectWorkerLogIndex.class, null);
				int[] projectWorkerLogFrequencies = projectWorkerLogIndex.getLogLevelFrequencies();
				workerLogErrors += projectWorkerLogFrequencies[LogIndexBase.EIndexLogLevel.ERROR.ordinal()];
				workerLogWarnings += projectWorkerLogFrequencies[LogIndexBase.EIndexLogLevel.WARN.ordinal()];

				ProjectServiceLogIndex projectServiceLogIndex =
						storageSystem.openProjectIndex(ProjectServiceLogIndex.class, null);
				int[] projectServiceLogFrequencies = projectServiceLogIndex.getLogLevelFrequencies();
				serviceLogErrors += projectServiceLogFrequencies[LogIndexBase.EIndexLogLevel.ERROR.ordinal()];
				serviceLogWarnings += projectServiceLogFrequencies[LogIndexBase.EIndexLogLevel.WARN.ordinal()];

				ParseLogIndex parseLogIndex =
						storageSystem.openProjectIndex(ParseLogIndex.class, null);
				parseLogWarnings += parseLogIndex.getNumberOfEntries();
			} catch (StorageException e) {
				LOGGER.error(
						"Failed to extract project information for project " + projectsAndSystems.getFirst(i)
								.getInternalId() +
								"! Skipping.", e);
			}
		}

		// Totals are global counts plus the sums over every project read without error.
		return new ErrorStatistics(workerLogErrors, workerLogWarnings, serviceLogErrors, serviceLogWarnings,
				parseLogWarnings);

	}

	/**
	 * Returns a PairList containing the {@link ProjectInfo} and the corresponding {@link ProjectStorageSystem}
	 * instances for all existing projects in this Melnevo instance.
	 */
	private PairList<ProjectInfo, ProjectStorageSystem> listProjectsAndStorageSystems() throws StorageException {
		// The empty set means no project filter.
		return listProjectsAndStorageSystems(CollectionUtils.emptySet());
	}

	private PairList<ProjectInfo, ProjectStorageSystem> listProjectsAndStorageSystems(Set<String> projectIdsToInclude)
			throws StorageException {
		// Builds the cache on first use, skipping projects that are being deleted or reanalyzed.
		if (projectsAndStorageSystemsCache == null) {
			projectsAndStorageSystemsCache = new PairList<>();
			ProjectIndex index = globalStorageSystem.openGlobalIndex(ProjectIndex.class);
			for (ProjectInfo projectInfo : index.getAllProjectInfos()) {
				if (!projectInfo.isDeletingOrReanalyzing()) {
					projectsAndStorageSystemsCache
							.add(projectInfo, indexLayer.openProjectStorageSystem(projectInfo));
				}
			}
		}

		// With no filter the cached list itself is returned, not a copy.
		if (projectIdsToInclude.isEmpty()) {
			return projectsAndStorageSystemsCache;
		}

		// Filters on the primary public id as a string, not the internal id; ids with no matching
		// project are ignored, and the result is a new list.
		return projectsAndStorageSystemsCache.stream()
				.filter(projectAndStorage -> projectIdsToInclude.contains(projectAndStorage.getFirst().getPrimaryPublicId().toString()))
				.collect(PairList.toPairList());
	}

	/**
	 * Immutable pair of a period label and a user count, serialized with the properties "since"
	 * and "count".
	 */
	public static class UserActivity implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * The same constants name the field properties and the constructor parameters, so written
		 * and read JSON agree.
		 */
		private static final String SINCE_PROPERTY = "since";
		private static final String COUNT_PROPERTY = "count";

		/** The time span since when this activity counts. */
		@JsonProperty(SINCE_PROPERTY)
		private final String since;

		/** The number of users active in the time span before. */
		@JsonProperty(COUNT_PROPERTY)
		private final int count;

		/** Constructor for deserialization. */
		@JsonCreator
		public UserActivity(
				@JsonProperty(SINCE_PROPERTY) String since,
				@JsonProperty(COUNT_PROPERTY) int count) {
			// Jackson builds instances through this constructor, since the fields are final.
			this.since = since;
			this.count = count;
		}

		public String getSince() {
			return since;
		}

		public int getCount() {
			return count;
		}

	}

}
