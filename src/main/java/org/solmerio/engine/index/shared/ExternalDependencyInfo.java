package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Dependencies of a file as uploaded by an external analysis: targets with the locations that reference them. */
public class ExternalDependencyInfo implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The dependencies. */
	@JsonProperty("dependencies")
	private final List<Dependency> dependencies;

	/** Creates the info. */
	@JsonCreator
	public ExternalDependencyInfo(@JsonProperty("dependencies") List<Dependency> dependencies) {
		this.dependencies = new ArrayList<>();
		if (dependencies != null) {
			this.dependencies.addAll(dependencies);
		}
	}

	/** Returns the dependencies (the list itself). */
	public List<Dependency> getDependencies() {
		return dependencies;
	}

	/** A dependency on a target (e.g. a type or file) with the locations that reference it. */
	public static class Dependency implements Serializable {

		/** Version of this class for serialization. */
		private static final long serialVersionUID = 1;

		/** The target. */
		@JsonProperty("target")
		private final String target;

		/** The referencing locations. */
		@JsonProperty("locations")
		private final List<TextRegionLocation> locations;

		/** Creates the dependency. */
		@JsonCreator
		public Dependency(@JsonProperty("target") String target,
				@JsonProperty("locations") List<TextRegionLocation> locations) {
			this.target = target;
			this.locations = new ArrayList<>();
			if (locations != null) {
				this.locations.addAll(locations);
			}
		}

		/** Returns the target. */
		public String getTarget() {
			return target;
		}

		/** Returns the referencing locations (the list itself, which may be changed). */
		public List<TextRegionLocation> getLocations() {
			return locations;
		}
	}
}
