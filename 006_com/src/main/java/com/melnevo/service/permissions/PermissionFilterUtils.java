package com.melnevo.service.permissions;

import com.melnevo.index.quality_report.QualityReport;
import com.melnevo.index.quality_report.QualityReportsIndex;

import java.io.Serializable;
import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.NamedConfigurableObjectBase;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.PermissionFilter;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Utility functions to filter the given collection of something by the
 * permissions the current user has.
 */
public class PermissionFilterUtils {

	/** Only returns the users that the current user is allowed to see. */
	public static List<User> getVisibleUsers(ServicePermissions permissions, UserIndex userIndex)
			throws StorageException {
		// Users are matched to permissions by username.
		return getFromValueIndex(permissions, userIndex, EBasicPermissionScope.USERS, User::getUsername);
	}

	/**
	 * Only returns the analysis profiles that the current user is allowed to
	 * see.
	 */
	public static List<AnalysisProfile> getVisibleAnalysisProfiles(ServicePermissions permissions,
			AnalysisProfileIndex index) throws StorageException {
		return getFromValueIndex(permissions, index, EBasicPermissionScope.ANALYSIS_PROFILES,
				NamedConfigurableObjectBase::getName);
	}

	/**
	 * Only returns the metric threshold configurations that the current user is
	 * allowed to see.
	 */
	public static List<MetricThresholdConfiguration> getVisibleMetricThresholdConfigurations(
			ServicePermissions permissions, MetricThresholdConfigurationIndex index) throws StorageException {
		return getFromValueIndex(permissions, index, EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
				NamedConfigurableObjectBase::getName);
	}

	/**
	 * Only returns the quality reports that the current user is allowed to see.
	 */
	public static List<QualityReport> getVisibleQualityReports(ServicePermissions permissions,
			QualityReportsIndex index) throws StorageException {
		// Reports are matched by the id in their meta info, not by a name.
		return getFromValueIndex(permissions, index, EBasicPermissionScope.REPORTS,
				qualityReport -> qualityReport.getMetaInfo().getId());
	}

	/**
	 * Only returns the groups that the current user is allowed to see.
	 */
	public static List<UserGroup> getVisibleGroups(ServicePermissions permissions, UserGroupIndex index)
			throws StorageException {
		return getFromValueIndex(permissions, index, EBasicPermissionScope.GROUPS, UserGroup::getName);
	}

	/**
	 * Only returns the external credentials that the current user is allowed to
	 * see.
	 */
	public static List<ExternalCredentials> getVisibleExternalCredentials(ServicePermissions permissions,
			ExternalCredentialsIndex index) throws StorageException {
		// Credentials are matched by their credentialsName field.
		return getFromValueIndex(permissions, index, EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS,
				configuration -> configuration.credentialsName);
	}

	/**
	 * Loads every entry of the index and keeps those whose id has VIEW permission in the given
	 * scope. The extracted id must match the key used by that scope's permission lookup. The
	 * parameter is named userIndex but accepts any value index.
	 */
	private static <T extends Serializable> List<T> getFromValueIndex(ServicePermissions permissions,
			SerializationBasedValueIndexBase<T> userIndex, EBasicPermissionScope permissionScope,
			Function<T, String> idExtractor) throws StorageException {
		PermissionFilter<T, EBasicPermission> filter = new PermissionFilter<>(
				permissions.getPermissionLookup(permissionScope), idExtractor, EBasicPermission.VIEW);
		// Only the stored values are filtered; the index keys are ignored and ids come from
		// idExtractor.
		return filter.filter(userIndex.getAllEntries().extractSecondList());
	}
}
