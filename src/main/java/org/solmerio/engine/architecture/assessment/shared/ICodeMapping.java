package org.solmerio.engine.architecture.assessment.shared;

/** Maps code (types or files matching a regular expression) into a component or out of it. */
public interface ICodeMapping {

	/** The kind of a code mapping. */
	enum ECodeMappingType {

		/** Matching code belongs to the component. */
		INCLUDE,

		/** Matching code does not belong to the component, even if an include matches it. */
		EXCLUDE
	}

	/** Returns the kind of the mapping. */
	ECodeMappingType getType();

	/** Returns the regular expression matching the mapped types or files. */
	String getRegex();

	/** Returns whether the mapping's regular expression matches the given type or file completely. */
	default boolean matches(String typeOrFile) {
		return typeOrFile.matches(getRegex());
	}

	/** Creates a code mapping of the given kind. */
	static ICodeMapping create(ECodeMappingType type, String regex) {
		return new ICodeMapping() {
			/** {@inheritDoc} */
			@Override
			public ECodeMappingType getType() {
				return type;
			}

			/** {@inheritDoc} */
			@Override
			public String getRegex() {
				return regex;
			}

			/** {@inheritDoc} */
			@Override
			public String toString() {
				return type + ": " + regex;
			}
		};
	}
}
