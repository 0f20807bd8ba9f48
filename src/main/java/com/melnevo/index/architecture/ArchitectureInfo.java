package com.melnevo.index.architecture;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.architecture.assessment.shared.ICodeMapping.ECodeMappingType;
import org.solmerio.engine.architecture.assessment.shared.IPolicy.EPolicyType;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EStereotype;

import com.fasterxml.jackson.annotation.JsonProperty;

/** An architecture as the architecture editor sends it (as JSON). */
public class ArchitectureInfo {

	/** The name (uniform path) of the architecture. */
	@JsonProperty("name")
	public String name = "";

	/** Whether components map files (otherwise types). */
	@JsonProperty("fileBased")
	public boolean fileBased;

	/** Pattern of the types or files included in the scope. */
	@JsonProperty("scopeIncludePattern")
	public String scopeIncludePattern = "";

	/** Pattern of the types or files excluded from the scope. */
	@JsonProperty("scopeExcludePattern")
	public String scopeExcludePattern = "";

	/** Whether and which findings are created for the architecture. */
	@JsonProperty("findingCreation")
	public EFindingCreationType findingCreation = EFindingCreationType.NONE;

	/** The top-level components. */
	@JsonProperty("components")
	public List<ComponentInfo> components = new ArrayList<>();

	/** The dependency policies. */
	@JsonProperty("policies")
	public List<PolicyInfo> policies = new ArrayList<>();

	/** The constraints. */
	@JsonProperty("constraints")
	public List<ConstraintInfo> constraints = new ArrayList<>();

	/** A component with its sub-components. */
	public static class ComponentInfo {

		/** The name of the component. */
		@JsonProperty("name")
		public String name = "";

		/** The description of the component. */
		@JsonProperty("description")
		public String description;

		/** The spec item query mapping spec items to the component. */
		@JsonProperty("specItemMapping")
		public String specItemMapping = "";

		/** The x coordinate in the diagram. */
		@JsonProperty("x")
		public int x;

		/** The y coordinate in the diagram. */
		@JsonProperty("y")
		public int y;

		/** The width in the diagram. */
		@JsonProperty("width")
		public int width;

		/** The height in the diagram. */
		@JsonProperty("height")
		public int height;

		/** The stereotype. */
		@JsonProperty("stereotype")
		public EStereotype stereotype = EStereotype.NONE;

		/** The code mappings. */
		@JsonProperty("codeMappings")
		public List<CodeMappingInfo> codeMappings = new ArrayList<>();

		/** The sub-components. */
		@JsonProperty("components")
		public List<ComponentInfo> components = new ArrayList<>();
	}

	/** A code mapping of a component. */
	public static class CodeMappingInfo {

		/** The kind of the mapping. */
		@JsonProperty("type")
		public ECodeMappingType type = ECodeMappingType.INCLUDE;

		/** The regular expression of the mapped code. */
		@JsonProperty("regex")
		public String regex = "";
	}

	/** A dependency policy between two components. */
	public static class PolicyInfo {

		/** Name of the source component. */
		@JsonProperty("source")
		public String source = "";

		/** Name of the target component. */
		@JsonProperty("target")
		public String target = "";

		/** Whether the policy allows or denies dependencies. */
		@JsonProperty("type")
		public EPolicyType type = EPolicyType.ALLOW;

		/** The tolerated type dependencies. */
		@JsonProperty("toleratedDependencies")
		public List<DependencyInfo> toleratedDependencies = new ArrayList<>();
	}

	/** A type dependency. */
	public static class DependencyInfo {

		/** The depending type. */
		@JsonProperty("source")
		public String source = "";

		/** The type depended on. */
		@JsonProperty("target")
		public String target = "";
	}

	/** A constraint between components matching the patterns. */
	public static class ConstraintInfo {

		/** Pattern of the source component names. */
		@JsonProperty("source")
		public String source = "";

		/** Pattern of the target component names. */
		@JsonProperty("target")
		public String target = "";
	}
}
