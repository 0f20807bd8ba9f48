package org.solmerio.engine.service.shared.data;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Representation of a user.
 */
public class User implements Serializable, ISubject {

	/** Generated serial version id */
	private static final long serialVersionUID = 1L;

	/** the user name */
	private final String username;

	/** first name of the user */
	private final String firstName;

	/** last name of the user */
	private final String lastName;

	/** Display e-mail addresss */
	private String emailAddress;

	/**
	 * The user gravatar hash (see {#<a
	 * href ="http://en.gravatar.com/site/implement/hash/">http://en.gravatar.com/site/implement/
	 * hash/</a>}).
	 */
	@Nullable
	private String gravatarHash = "dummy";

	/** Flag which indicates, if the gravatar should be used for this user */
	private boolean useGravatar = false;

	/**
	 * A list of aliases that should be considered as the same user.
	 */
	private List<String> aliases = new ArrayList<String>();

	/**
	 * The names of the user groups the user is associated to.
	 */
	private Set<String> groupIds = new HashSet<>();

	/** The authentication tool used for authenticating this user */
	@Nullable
	private String authenticator;

	/** Additional key value pairs for this user */
	@XStreamOmitField
	@Nullable
	private HashMap<String, String> additionalDetails = new HashMap<>();

	/** Constructor */
	public User(String username, String firstName, String lastName, String emailAddress,
			String authenticator) {
		// Checked before toLowerCase, which would otherwise fail with a NullPointerException.
		CCSMAssert.isNotNull(username, "Username must not be null");
		// Lower-cased with the default locale, so getUsername, group membership and username
		// comparisons are case-insensitive with respect to the input.
		this.username = username.toLowerCase();
		this.firstName = firstName;
		this.lastName = lastName;
		this.emailAddress = emailAddress;
		this.authenticator = authenticator;
	}

	/** Return the first name of this user */
	public String getFirstName() {
		return firstName;
	}

	/** Return the last name of this user */
	public String getLastName() {
		return lastName;
	}

	/**Get the e-mail adress */
	public String getEmailAddress() {
		return emailAddress;
	}

	/**Set the e-mail adress */
	public void setEmailAdress(String emailAdress) {
		this.emailAddress = emailAdress;
	}

	/** Returns the user authenticator */
	public String getAuthenticator() {
		return authenticator;
	}

	/** Sets the user authenticator */
	public void setAuthenticator(String authenticator) {
		this.authenticator = authenticator;
	}

	/**
	 * Returns the user name, which identifies the user.
	 */
	public String getUsername() {
		return username;
	}

	/** Returns 'fullname', i.e. first and last name separated by a space */
	public String getFullName() {
		// Null parts print as "null": first name "A" and no last name gives "A null".
		return getFirstName() + " " + getLastName();
	}

	/**
	 * Get the aliases of this user. An alias can be considered as an
	 * alternative username.
	 */
	public List<String> getAliases() {
		// Returns the stored list itself, so changes to it change this user.
		return aliases;
	}

	/**Set the aliases of this users */
	public void setAliases(List<String> aliases) {
		this.aliases = aliases;
	}

	/** Adds the given aliases to the aliases of this user; aliases the user already has are not added again. */
	public void addAliases(String... newAliases) {
		for (String alias : newAliases) {
			if (!aliases.contains(alias)) {
				aliases.add(alias);
			}
		}
	}

	/** Returns the gravatar hash. */
	public String getGravatarHash() {
		return gravatarHash;
	}

	/** Sets the gravatar hashed e-mail user (see http://en.gravatar.com/site/implement/hash/). */
	public void setGravatarHash(String gravatarHash) {
		this.gravatarHash = gravatarHash;
	}

	/**
	 * Returns whether the gravatar from {@link #getGravatarHash()} has to be used.
	 */
	public boolean usesGravatar() {
		return useGravatar;
	}

	/**
	 * Sets whether the gravatar from {@link #getGravatarHash()} has to be used.
	 */
	public void setUsesGravatar(boolean useGravatar) {
		this.useGravatar = useGravatar;
	}

	/** Adds the user to the group. */
	public void addGroup(UserGroup group) {
		// Only the group name is stored. The group's own user list is not updated;
		// UserGroup.addUser is a separate call.
		groupIds.add(group.getName());
	}

	/** Removes the user from the group. */
	public void removeGroup(UserGroup group) {
		groupIds.remove(group.getName());
	}

	/** The user groups this user is assigned to. */
	public Set<String> getGroupIds() {
		// The live set; changes to it change this user's groups.
		return groupIds;
	}

	/**
	 * Adds the given user groups (by name) to the groups this user is assigned to.
	 *
	 * @return whether the groups of this user changed, i.e. at least one of the groups was new.
	 */
	public boolean addGroupIds(Collection<String> additionalGroupIds) {
		return groupIds.addAll(additionalGroupIds);
	}

	/** Sets the user groups this user is assigned to. */
	public void setGroupIds(Set<String> groupIds) {
		// Stored by reference, not copied.
		this.groupIds = groupIds;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return username + " (" + firstName + " " + lastName + ")";
	}

	/**
	 * Accesses the additional details with the given key
	 *
	 * @return the additional detail which is associated with the given key
	 */
	public String getAdditionalField(String fieldName) {
		// Returns null for an unknown key.
		return getAdditionalDetailsMap().get(fieldName);
	}

	public void setAdditionalField(String key, String value) {
		getAdditionalDetailsMap().put(key, value);
	}

	/** Returns the additional details map, creating it if necessary. */
	public HashMap<String, String> getAdditionalDetailsMap() {
		// The field is omitted from XStream serialization and can be set to null, so it is created
		// on demand.
		if (additionalDetails == null) {
			additionalDetails = new HashMap<>();
		}
		return additionalDetails;
	}

	/**
	 * Sets the additional details map.
	 *
	 * @see #getAdditionalDetailsMap()
	 */
	public void setAdditionalDetailsMap(HashMap<String, String> additionalDetailsMap) {
		this.additionalDetails = additionalDetailsMap;
	}

	/** {@inheritDoc} */
	@Override
	public ESubjectType getSubjectType() {
		return ESubjectType.USER;
	}

	/** {@inheritDoc} The subject id is the user name. */
	@Override
	public String getSubjectId() {
		return username;
	}
}
