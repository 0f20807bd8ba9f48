package com.melnevo.index.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.io.Serializable;
import java.util.Optional;
import java.util.StringJoiner;

import javax.annotation.Nullable;

import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Describes the types of external findings. The type id identifies the finding type, the name is used for
 * displaying it, the description for explanation and the enablement as default.
 */
public class ExternalFindingsDescription implements Serializable {

	/** The current serial version UID. */
	private static final long serialVersionUID = 1L;

	/**
	 * The type id of the finding, also used as name if no name is set.
	 */
	private final String typeId;
	/** The name of the finding. */
	@Nullable
	private String name;
	/** The description. */
	private final String description;

	/** The default enablement of the findings. */
	private final EFindingEnablement enablement;

	/** Constructor. */
	@JsonCreator
	public ExternalFindingsDescription(String typeId, String name, String description,
									   EFindingEnablement enablement) {
		this.typeId = typeId;
		this.name = name;
		this.description = description;
		this.enablement = enablement;
	}

	/** Constructor with name being the same as the type id. */
	public ExternalFindingsDescription(String typeId, String description,
									   EFindingEnablement enablement) {
		// The name is stored as the type id itself.
		this(typeId, typeId, description, enablement);
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Returns the type id. */
	public String getTypeId() {
		return typeId;
	}

	/** Returns the default enablement. */
	public EFindingEnablement getEnablement() {
		return enablement;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// The name is not part of this text.
		return "ExternalFindingDescription[" + typeId + ", " + enablement + ", '" + description + "']";
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Identity rests on the type id only; name, description and enablement are ignored. A
		// HashSet therefore keeps the first of two descriptions that share a type id.
		return typeId.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ExternalFindingsDescription)) {
			return false;
		}

		ExternalFindingsDescription other = (ExternalFindingsDescription) obj;
		return other.typeId.equals(typeId);
	}

	/** Returns the name of the finding, falling back to the type id. */
	public String getName() {
		// An empty name falls back to the type id, so setName("") restores the default display
		// name.
		if (!StringUtils.isEmpty(name)) {
			return name;
		}
		return typeId;
	}

	/** Sets the name of the finding. */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Validates this description's identifiers.
	 *
	 * @return An error message, if some identifiers are invalid, `Optional.empty()` otherwise.
	 */
	public Optional<String> validateIdentifiers() {
		StringJoiner errorMessageJoiner = new StringJoiner(", ");
		ServiceUtils.getErrorMessageForInvalidIdentifiers(getTypeId(), "Type id").ifPresent(errorMessageJoiner::add);
		// This validates the effective name, which is the type id when no name is set.
		ServiceUtils.getErrorMessageForInvalidIdentifiers(getName(), "Name").ifPresent(errorMessageJoiner::add);
		if (errorMessageJoiner.length() > 0) {
			return Optional.of(errorMessageJoiner.toString());
		}
		return Optional.empty();
	}
}
