package com.melnevo.ui.base;

import com.melnevo.index.option.UserOptionIndex;
import com.melnevo.index.option.UserOptionRegistry;
import com.melnevo.service.dashboard.PerspectiveContextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.option.AdminContactUrlOption;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserUtils;

/**
 * Gathers required context information for the perspectives in the dashboard (e.g., initial projects). Returns it as
 * {@link PerspectiveContext} instance.
 */
@ServiceType(EServiceType.WEB_UI)
@Path("api/context/perspective")
public class PerspectiveContextService extends ApiBase {

	/** Returns the context of the web UI. */
	@GET
	@RequiresNoPermission
	public PerspectiveContext getPerspectiveContext() throws StorageException {
		User currentUser = info.getUser();
		// The return value is not used, so sanitizing acts on currentUser itself before it is
		// serialized.
		UserUtils.sanitizeUser(currentUser);

		// userInfo must be built before melnevoInfo, because the shadow-mode check reads its
		// permission summary.
		PerspectiveContextUserInfo userInfo = new PerspectiveContextUserInfo(currentUser, getUserOptions(currentUser),
				collectAllowedPerspectivesNames(), getPermissions().createPermissionSummary());

		// The constructor sorts this list in place and clears the descriptions of the loaded
		// project infos.
		PerspectiveContextProjectInfos perspectiveContextProjectInfos = new PerspectiveContextProjectInfos(
				getProjectInfos(), PerspectiveContextUtils.getProjectsState(info));

		PerspectiveContextMelnevoInfo melnevoInfo = new PerspectiveContextMelnevoInfo(getAdminContactUrl(), info,
				displayShadowModeWarning(userInfo));

		return new PerspectiveContext(userInfo, perspectiveContextProjectInfos, melnevoInfo);
	}

	/** Returns the url or email address of the melnevo administrator. */
	private String getAdminContactUrl() throws StorageException {
		// Unlike the login context, a missing contact is passed on unchanged rather than mapped to
		// an empty string.
		return AdminContactUrlOption.getAdministratorContactInformation(info.getGlobalStorageSystem());
	}

	/** Returns the infos of the projects visible to the current user. */
	private List<ProjectInfo> getProjectInfos() throws StorageException {
		ProjectIndex projectIndex = info.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);
		// Only projects visible to the current user are loaded.
		return projectIndex.getValues(info.getPermissions().getVisibleProjects(false, false, false));
	}

	/** Returns the user options of the current user. */
	private Map<String, IOption> getUserOptions(User currentUser) throws StorageException {
		UserOptionIndex userOptionIndex = info.getGlobalStorageSystem().openGlobalIndex(UserOptionIndex.class, null);
		return UserOptionRegistry.getInstance().getOptions(currentUser.getUsername(), userOptionIndex);
	}

	/** Returns true if the user is an admin and the Melnevo is running in shadow mode. */
	private boolean displayShadowModeWarning(PerspectiveContextUserInfo userInfo) throws StorageException {
		// Because of &&, the shadow-mode storage lookup runs only for admins.
		return userInfo.permissionSummary.isAdmin() && ShadowModeOption.isShadowModeEnabled(
				info.getGlobalStorageSystem());
	}

	/** Iterate through all perspectives and check whether the requesting user has permission to visit them. */
	private List<String> collectAllowedPerspectivesNames() throws StorageException {
		List<String> allowedPerspectivePageNames = new ArrayList<>();

		for (MelnevoPerspectiveDescriptor perspective : MelnevoPerspectiveRegistry.getInstance()
				.getPerspectives()) {
			// Page names keep the order of the perspective registry, and hidden perspectives are
			// left out.
			if (perspective.isUserVisible(info.getPermissions())) {
				allowedPerspectivePageNames.add(perspective.getPage());
			}
		}
		return allowedPerspectivePageNames;
	}
}
