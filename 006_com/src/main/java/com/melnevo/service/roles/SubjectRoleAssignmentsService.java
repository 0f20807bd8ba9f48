/*
 * Serves role assignments of users and groups as a REST resource through two GET endpoints. The
 * bulk endpoint needs the global right to edit roles. It walks all visible users and then all
 * visible groups, and returns one list of assignments per subject. Each user is widened to itself
 * plus its groups, so roles held through a group show up as well. The single-subject endpoint
 * resolves the subject by type and id and checks VIEW for the caller's own id and EDIT otherwise,
 * against the subject itself. Both endpoints end in determineSubjectRoleAssignments, which queries
 * the global PermissionIndex.
 */
package com.melnevo.service.roles;

import com.melnevo.service.permissions.PermissionFilterUtils;

import io.swagger.v3.oas.annotations.Operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.SubjectRoleAssignments;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.engine.service.user.UserUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Service for accessing role assignments of subjects.
 */
@Path("api/subject-role-assignments")
public class SubjectRoleAssignmentsService extends ApiBase {
	/**
	 * @return the encapsulated role assignments.
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES)
	@Operation(summary = "Get all role assignments for all groups and users (and assigned groups).", description = "Returns a list of all subject role assignments.", tags = { "SubjectRoleAssignments" })
	public List<List<SubjectRoleAssignments>> getAllSubjectRoleAssignments() throws StorageException {
		// Users come first and groups follow, so the outer result list keeps that order, one entry
		// per visible subject.
		List<ISubject> subjects = getAllVisibleSubjects();
		List<List<SubjectRoleAssignments>> result = new ArrayList<>();
		for (ISubject subject : subjects) {

			List<ISubject> toCheck;
			// For a user, the assignments list covers the user and all its groups. A group is
			// looked up alone.
			if (subject.getSubjectType() == ESubjectType.USER) {
				toCheck = determineSubjectsForUser((User) subject);
			} else {
				toCheck = Arrays.asList(subject);
			}
			result.add(determineSubjectRoleAssignments(toCheck));
		}
		return result;
	}

	/**
	 * @param subjectId
	 *            the subject Id whose assigned roles in Melnevo are requested.
	 * @return the encapsulated role assignments.
	 */
	@GET
	@Path("/{subjectType}/{subjectId}")
	@RequiresNoPermission(description = "We have to do the permission check by hand as the needed permissions to display the own subject role assignments differ from the ones needed to view someone elses subject role assignments.")
	@Operation(summary = "Get subject role assignments for a specific subject.", description = "Returns a list of subject role assignments for a specific subject.", tags = { "SubjectRoleAssignments" })
	public List<SubjectRoleAssignments> getSubjectRoleAssignments(@PathParam("subjectId") String subjectId,
			@PathParam("subjectType") String subjectType)
			throws StorageException, BadRequestException, UnauthorizedException {
		// The permission level depends only on whether the id equals the caller's own subject id.
		EBasicPermission permissionToCheck = determinePermissionToCheck(subjectId);
		List<ISubject> subjects = determineSubjects(subjectId, subjectType);
		// Guards the get(0) below.
		if (subjects.isEmpty()) {
			throw new BadRequestException("Unknown subject '" + subjectId + "'");
		}
		// Element 0 is the requested user or group itself: determineSubjectsForUser puts the user
		// first, and the group branch returns a single group. The check therefore never runs
		// against the user's groups.
		checkPermissions(subjects.get(0), permissionToCheck);
		return determineSubjectRoleAssignments(subjects);
	}

	/**
	 * We use VIEW permissions instead of EDIT permissions when you're requesting your own role assignments, so
	 * users can see their own roles.
	 */
	private EBasicPermission determinePermissionToCheck(String subjectId) {
		// Example: a caller whose subject id is "anna" requesting /user/anna is checked for VIEW,
		// and requesting /user/ben is checked for EDIT.
		if (getUser().getSubjectId().equals(subjectId)) {
			return EBasicPermission.VIEW;
		}
		return EBasicPermission.EDIT;
	}

	/** Checks permissions. Throws exceptions on failure. */
	private void checkPermissions(ISubject subject, EBasicPermission permissionToCheck)
			throws UnauthorizedException {
		// Users are checked in the USERS scope and groups in the GROUPS scope, each keyed by the
		// subject's id.
		if (subject.getSubjectType() == ESubjectType.USER) {
			getPermissions().checkBasicPermission(EBasicPermissionScope.USERS, subject.getSubjectId(),
					permissionToCheck);
		} else if (subject.getSubjectType() == ESubjectType.GROUP) {
			getPermissions().checkBasicPermission(EBasicPermissionScope.GROUPS, subject.getSubjectId(),
					permissionToCheck);
		} else {
			// Only USER and GROUP subjects are expected here. Any other type goes to an assertion
			// failure.
			CCSMAssert.fail("Unsupported subject type: " + subject.getSubjectType().readableName);
		}
	}

	/**
	 * Returns a list with subjects matching the given type and id. If the type is user, all groups the user is
	 * assigned to will be returned as well.
	 */
	private List<ISubject> determineSubjects(String subjectId, String subjectType) throws StorageException {
		CCSMAssert.isNotEmpty(subjectId, "Parameter 'subjectId' must not be empty");
		CCSMAssert.isNotEmpty(subjectType, "Parameter 'subjectType' must not be empty");
		// Only the user type's readable name selects the user path. Any other type string is
		// looked up as a group id.
		if (subjectType.equals(ESubjectType.USER.readableName)) {
			UserIndex userIndex = openGlobalIndex(UserIndex.class, null);
			User user = userIndex.getValue(subjectId);
			// An unknown id fails this assertion here, before the endpoint's empty-list check is
			// reached.
			CCSMAssert.isNotNull(user, "No user named '" + subjectId + "' found.");
			return determineSubjectsForUser(user);
		} else {
			UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class, null);
			UserGroup group = groupIndex.getValue(subjectId);
			CCSMAssert.isNotNull(group, "No group named '" + subjectId + "' found.");
			// A group is returned alone: its members are not expanded.
			return Arrays.asList(group);
		}
	}

	/** Returns the list of all subjects visible to the requesting user. */
	private List<ISubject> getAllVisibleSubjects() throws StorageException {
		List<ISubject> subjects = new ArrayList<>();
		subjects.addAll(getUserList());
		subjects.addAll(
				PermissionFilterUtils.getVisibleGroups(getPermissions(), openGlobalIndex(UserGroupIndex.class, null)));
		return subjects;
	}

	/** Returns the list of all visible users, sanitized. */
	private List<User> getUserList() throws StorageException {
		List<User> users = PermissionFilterUtils.getVisibleUsers(getPermissions(),
				openGlobalIndex(UserIndex.class, null));
		for (User user : users) {
			// Each user is sanitized in place, and these same objects are then placed in the
			// subject list of the bulk endpoint.
			UserUtils.sanitizeUser(user);
		}
		return users;
	}

	/**
	 * Returns the given user and his groups.
	 */
	private List<ISubject> determineSubjectsForUser(User user) throws StorageException {
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class, null);
		List<ISubject> subjects = new ArrayList<>();
		subjects.add(user);
		// The user must stay at index 0 ahead of its groups, because the single-subject endpoint
		// reads get(0) as the subject to check.
		subjects.addAll(groupIndex.getGroupsForUser(user));
		return subjects;
	}

	/**
	 * Returns a list of role assignments for the given subjects.
	 */
	private List<SubjectRoleAssignments> determineSubjectRoleAssignments(List<ISubject> subjects)
			throws StorageException {
		// An empty list fails the assertion. Both endpoints pass at least the subject itself.
		CCSMAssert.isNotEmpty(subjects, "Parameter 'subjects' must not be empty");
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class, null);
		return permissionIndex.getSubjectRoleAssignments(subjects);
	}
}
