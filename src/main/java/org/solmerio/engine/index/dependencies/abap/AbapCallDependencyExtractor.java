package org.solmerio.engine.index.dependencies.abap;

import org.solmerio.engine.index.dependencies.type.Type;

/**
 * Holds the result type of ABAP calls for {@link AbapDependencyCollection}; the calls themselves are resolved by
 * {@link AbapDependencyExtractor}.
 */
public class AbapCallDependencyExtractor {

	/** No instances. */
	private AbapCallDependencyExtractor() {
	}

	/** The (return) type of a call: its name and, if the type is known in the environment, the type itself. */
	public static class PotentiallyUnknownType {

		/** The known type, or <code>null</code> if only the name is known. */
		public final Type preciseType;

		/** The name of the type as declared. */
		public final String typeName;

		/** Constructor. */
		public PotentiallyUnknownType(Type preciseType, String typeName) {
			this.preciseType = preciseType;
			this.typeName = typeName;
		}

		/** Whether the type itself is known. */
		public boolean preciseTypeIsKnown() {
			return preciseType != null;
		}
	}
}
