package com.melnevo.index.configuration;

import java.io.Serializable;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.solmerio.engine.service.shared.ServiceUtils;

/**
 * Describes a group of external findings. Findings are mapped to the group by a regex pattern matching the finding's
 * id.
 */
public class ExternalAnalysisGroup implements Serializable {

	/** The current serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The name of the group. */
	private String groupName;

	/** The regex pattern matching the findings belonging to this group. */
	private String mapping;

	/** A cached compiled mapping pattern. */
	@Nullable
	private transient Pattern compiledMapping;

	/** Constructor. */
	public ExternalAnalysisGroup(String groupName, String mapping) {
		this.groupName = groupName;
		this.mapping = mapping;
	}

	/** Returns the group name. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns the regex pattern mapping findings to this group. */
	public String getMapping() {
		return mapping;
	}

	/** Checks whether this group contains the given finding id, using the mapping pattern. */
	public boolean contains(String findingId) {
		// The pattern is compiled lazily. Because the field is transient, it is null again after
		// deserialization and is recompiled on first use. An invalid regex throws here rather than
		// in the constructor.
		if (compiledMapping == null) {
			compiledMapping = Pattern.compile(mapping);
		}
		// matches() requires the whole id to match: "Unused.*" matches "UnusedVar" but not
		// "XUnusedVar".
		return compiledMapping.matcher(findingId).matches();
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Equality and hash use only the group name, so two groups with the same name but
		// different mappings are equal.
		return groupName.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ExternalAnalysisGroup)) {
			return false;
		}

		ExternalAnalysisGroup other = (ExternalAnalysisGroup) obj;
		return other.groupName.equals(groupName);
	}

	/**
	 * Validates this analysis group's identifiers.
	 *
	 * @return An error message, if some identifiers are invalid, `Optional.empty()` otherwise.
	 */
	public Optional<String> validateIdentifiers() {
		StringJoiner errorMessageJoiner = new StringJoiner(", ");
		ServiceUtils.getErrorMessageForInvalidIdentifiers(getGroupName(), "Group name")
				.ifPresent(errorMessageJoiner::add);
		ServiceUtils.getErrorMessageForInvalidIdentifiers(getMapping(), "Mapping pattern")
				.ifPresent(errorMessageJoiner::add);
		// If both checks fail, the two messages are joined with ", ".
		if (errorMessageJoiner.length() > 0) {
			return Optional.of(errorMessageJoiner.toString());
		}
		return Optional.empty();
	}
}
