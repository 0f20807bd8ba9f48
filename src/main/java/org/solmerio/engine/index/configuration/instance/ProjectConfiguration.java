package org.solmerio.engine.index.configuration.instance;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The configuration of a project as given by the user: id, name, alias and description, the
 * analysis profile (referenced by name or embedded), the metric threshold configuration and the
 * connectors.
 */
public class ProjectConfiguration implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Valid project ids and aliases: letters, digits, '-', '_' and '.', but not "aliases". */
	private static final Pattern VALID_ID_OR_ALIAS = Pattern.compile("^(?!aliases$)[-_.a-zA-Z0-9]+$");

	/** The project's name. */
	@JsonProperty("name")
	private String name;

	/** The project's id. */
	@JsonProperty("id")
	private String id;

	/** An alternative id, or null. */
	@JsonProperty("alias")
	private String alias;

	/** The description, or null. */
	@JsonProperty("description")
	private String description;

	/** The name of the referenced analysis profile, or null if the profile is embedded. */
	@JsonProperty("analysisProfileName")
	private String analysisProfileName;

	/** The embedded analysis profile, or null if the profile is referenced by name. */
	@JsonProperty("embeddedProfile")
	private AnalysisProfile embeddedProfile;

	/** The metric threshold configuration, or null. */
	@JsonProperty("metricThresholdConfiguration")
	private MetricThresholdConfiguration metricThresholdConfiguration;

	/** The name of the external storage backend that the project's analysis results are stored in, or null. */
	@JsonProperty("externalStorageBackend")
	private String externalStorageBackend;

	/** The id of the parent project, or null if the project has none. */
	@JsonProperty("parentProjectId")
	private String parentProjectId;

	/** The connectors. */
	@JsonProperty("connectors")
	private final List<ConnectorConfiguration> connectors = new ArrayList<>();

	/** Constructor. */
	public ProjectConfiguration(String name, String id, String analysisProfileName) {
		this.name = name;
		this.id = id;
		this.analysisProfileName = analysisProfileName;
	}

	/** Constructor for deserialization. */
	@SuppressWarnings("unused")
	private ProjectConfiguration() {
		// fields are set by deserialization
	}

	/** Returns the project's id. */
	public String getId() {
		return id;
	}

	/** Returns the project's primary public id, which is its id. */
	public org.solmerio.engine.index.shared.PublicProjectId getPrimaryPublicId() {
		return new org.solmerio.engine.index.shared.PublicProjectId(id);
	}

	/** Returns the project's internal id, which is its id. */
	@JsonIgnore
	public InternalProjectId getInternalId() {
		return new InternalProjectId(id);
	}

	/** Returns the project's public ids: its id and, if set, its alias. */
	@JsonIgnore
	public List<PublicProjectId> getPublicIds() {
		List<PublicProjectId> publicIds = new ArrayList<>();
		publicIds.add(getPrimaryPublicId());
		if (alias != null) {
			publicIds.add(new PublicProjectId(alias));
		}
		return publicIds;
	}

	/**
	 * Sets the project's public ids: the first one that is not the current alias becomes the id, a further one the
	 * alias.
	 */
	public void setPublicIds(List<PublicProjectId> publicIds) {
		List<String> ids = CollectionUtils.map(publicIds, PublicProjectId::toString);
		String newId = ids.stream().filter(publicId -> !publicId.equals(alias)).findFirst().orElse(ids.get(0));
		ids.remove(newId);
		id = newId;
		alias = ids.isEmpty() ? null : ids.get(0);
	}

	/** Returns the name of the project's external storage backend, or null if the project names none. */
	public String getExternalStorageBackend() {
		return externalStorageBackend;
	}

	/**
	 * Returns the id under which the project's data is kept in an external storage backend: a name-based UUID of the
	 * project's id, so it stays the same for the project and contains only characters that are safe in storage keys.
	 */
	public UUID getExternalStorageProjectMappingId() {
		return UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8));
	}

	/** Returns the project's name. */
	public String getName() {
		return name;
	}

	/** Sets the project's name. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the alias, or null. */
	public String getAlias() {
		return alias;
	}

	/** Sets the alias (may be null). */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/** Returns the id of the parent project, or null if the project has none. */
	public String getParentProjectId() {
		return parentProjectId;
	}

	/** Returns the description, or null. */
	public String getDescription() {
		return description;
	}

	/** Returns the name of the referenced analysis profile, or null. */
	public String getAnalysisProfileName() {
		return analysisProfileName;
	}

	/** Sets the name of the referenced analysis profile. */
	public void setAnalysisProfileName(String analysisProfileName) {
		this.analysisProfileName = analysisProfileName;
	}

	/** Returns the embedded analysis profile, or null. */
	public AnalysisProfile getEmbeddedProfile() {
		return embeddedProfile;
	}

	/** Sets the embedded analysis profile (may be null). */
	public void setEmbeddedProfile(AnalysisProfile embeddedProfile) {
		this.embeddedProfile = embeddedProfile;
	}

	/** Sets the metric threshold configuration. */
	public void setMetricThresholdConfiguration(MetricThresholdConfiguration metricThresholdConfiguration) {
		this.metricThresholdConfiguration = metricThresholdConfiguration;
	}

	/** Returns the connectors. */
	public UnmodifiableList<ConnectorConfiguration> getConnectors() {
		return CollectionUtils.asUnmodifiable(connectors);
	}

	/** Returns the connectors of the given type (see {@link ConnectorConfiguration#getType()}). */
	public List<ConnectorConfiguration> getConnectorsByName(String type) {
		return connectors.stream().filter(connector -> type.equals(connector.getType()))
				.collect(Collectors.toList());
	}

	/** Adds a connector. */
	public void addConnector(ConnectorConfiguration connector) {
		connectors.add(connector);
	}

	/**
	 * Checks the id and the alias for allowed characters. Returns an error message if one is
	 * invalid.
	 */
	public Optional<String> validateIdentifiers() {
		if (StringUtils.isEmpty(id)) {
			return Optional.of("Missing project id!");
		}
		if (!VALID_ID_OR_ALIAS.matcher(id).matches()) {
			return Optional.of("Invalid project id '" + id
					+ "'! May only contain alphanumeric characters, underscore, hyphen and dot.");
		}
		if (!StringUtils.isEmpty(alias) && !VALID_ID_OR_ALIAS.matcher(alias).matches()) {
			return Optional.of("Invalid project alias '" + alias
					+ "'! May only contain alphanumeric characters, underscore, hyphen and dot.");
		}
		return Optional.empty();
	}
}
