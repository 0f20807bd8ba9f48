/*
 * Manages analysis profiles through the generic configuration service base, supplying the index,
 * element key, permission scope, listings and validation that the base class works with. Both
 * listings include only the profiles the permission filter lets the current user see. Deletion
 * adds a usage check after the base permission check. The check rebuilds the profile-to-projects
 * map and refuses deletion while any project uses the profile, whether the user can see that
 * project or not. Validation turns IO failures into internal service errors.
 */
package com.melnevo.service.project.analysis_profile;

import com.melnevo.index.configuration.ProjectValidationUtils;
import com.melnevo.index.configuration.service.AnalysisProfileUsageInfoWithProjects;
import com.melnevo.service.permissions.PermissionFilterUtils;
import com.melnevo.service.project.ConfigurationServiceBase;

import java.io.IOException;
import java.util.Map;

import javax.ws.rs.BadRequestException;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service to manage analysis profiles, derived from {@link ConfigurationServiceBase}.
 */
@ASolmeRioService(id = "analysis-profiles", scopes = {ESolmeRioServiceScope.GLOBAL})
@ASolmeRioServiceDoc(description = "Allows to manage analysis profiles.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "string", description = "In case of problems, the error message is returned (a string != success).")
public class AnalysisProfileService extends ConfigurationServiceBase<AnalysisProfile> {

	/** Constructor */
	public AnalysisProfileService() {
		super(AnalysisProfile.class);
	}

	@Override
	protected AnalysisProfileIndex getIndex() throws StorageException {
		// A new handle to the global index is opened on every call, and both listing methods call
		// this once each time they run.
		return openGlobalIndex(AnalysisProfileIndex.class, null);
	}

	/** Validates the analysis profile against the specification. */
	@Override
	protected void validateElement(AnalysisProfile analysisProfile, SpecificationLoader specificationLoader)
			throws StorageException, InternalServiceException {
		// Only IOException is wrapped; a StorageException from validation reaches the caller
		// unchanged.
		try {
			ProjectValidationUtils.validateAnalysisProfile(specificationLoader, analysisProfile,
					getServiceInfo().getGlobalStorageSystem());
		} catch (IOException e) {
			throw new InternalServiceException(e);
		}
	}

	// Names come from the same filtered profile list as listElements, so the name listing and the
	// full listing agree on visibility.
	protected String[] listElementNames() throws StorageException {
		return CollectionUtils.toArray(CollectionUtils.map(
				PermissionFilterUtils.getVisibleAnalysisProfiles(getPermissions(), getIndex()),
				profile -> profile.getName()), String.class);

	}

	@Override
	protected AnalysisProfile[] listElements() throws StorageException {
		return CollectionUtils.toArray(PermissionFilterUtils.getVisibleAnalysisProfiles(getPermissions(), getIndex()),
				AnalysisProfile.class);
	}

	@Override
	protected String getElementKey(AnalysisProfile element) {
		// The profile name is the key, the same value the deletion check looks up in the usage
		// map.
		return element.getName();
	}

	@Override
	protected EBasicPermissionScope getPermissionScope() {
		return EBasicPermissionScope.ANALYSIS_PROFILES;
	}

	@Override
	protected void checkDeletePermissions(AnalysisProfile profile) throws ServiceException {
		// The base permission check runs first, so a user without delete rights fails before every
		// project's configuration is scanned.
		super.checkDeletePermissions(profile);
		checkAnalysisProfileUnused(profile);
	}

	/** Throws {@link BadRequestException} if the {@link AnalysisProfile} is still used in some project. */
	private void checkAnalysisProfileUnused(AnalysisProfile profile) throws ServiceException {
		Map<String, AnalysisProfileUsageInfoWithProjects> projectsByProfile;
		try {
			// Reanalyzing projects are included, so they block deletion; projects marked as
			// deleting are skipped by the scan and never block it. Storage failures during the
			// scan become internal service errors.
			projectsByProfile = AnalysisProfileInfoService.getProjectsByProfile(openGlobalIndex(ProjectIndex.class, null),
					getPermissions(), true, getServiceInfo().getStorageLayer());
		} catch (StorageException e) {
			throw new InternalServiceException(e);
		}
		AnalysisProfileUsageInfoWithProjects usageInfo = projectsByProfile.get(profile.getName());

		// A missing entry means no scanned project's configuration names this profile.
		if(usageInfo == null) {
			// analysis profile is unused
			return;
		}

		// Visible referencing projects are named in the message, joined with commas, for example
		// "...reference the profile: alpha,beta".
		if (!usageInfo.getReferencedProjects().isEmpty()) {
			throw new BadRequestException("Can not delete profile because the following projects still reference " +
					"the profile: " + StringUtils.concat(CollectionUtils.map(usageInfo.getReferencedProjects(),
					ProjectInfo::getName), ","));
		}

		// Reached only when no visible project uses the profile but at least one hidden project
		// does, so the message cannot name those projects.
		if (usageInfo.areProjectsMissingBecauseOfPermissions()) {
			throw new BadRequestException(
					"Can not delete profile because there are projects referencing the profile, which you are not able " +
							"to see because of your permissions. Please contact your administrator to resolve this " +
							"situation.");
		}
	}
}
