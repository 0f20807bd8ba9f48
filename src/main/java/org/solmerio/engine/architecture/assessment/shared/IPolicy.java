package org.solmerio.engine.architecture.assessment.shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.architecture.scope.ComponentNode;

/**
 * A dependency policy from a source component to a target component: it allows or denies the type dependencies
 * from the source's code (and its sub-components') to the target's code.
 */
public interface IPolicy {

	/** Whether a policy allows or denies dependencies. */
	enum EPolicyType {

		/** Dependencies are allowed. */
		ALLOW,

		/** Dependencies are denied. */
		DENY
	}

	/** Returns the source component. */
	ComponentNode getSource();

	/** Returns the target component. */
	ComponentNode getTarget();

	/** Returns whether the policy allows or denies dependencies. */
	EPolicyType getType();

	/** Returns the type dependencies that are tolerated although they violate the architecture. */
	List<TypeDependency> getToleratedDependencies();

	/** Creates a policy between the given components. */
	static IPolicy create(ComponentNode source, ComponentNode target, EPolicyType type,
			List<TypeDependency> toleratedDependencies) {
		List<TypeDependency> tolerated = Collections.unmodifiableList(new ArrayList<>(toleratedDependencies));
		return new IPolicy() {
			/** {@inheritDoc} */
			@Override
			public ComponentNode getSource() {
				return source;
			}

			/** {@inheritDoc} */
			@Override
			public ComponentNode getTarget() {
				return target;
			}

			/** {@inheritDoc} */
			@Override
			public EPolicyType getType() {
				return type;
			}

			/** {@inheritDoc} */
			@Override
			public List<TypeDependency> getToleratedDependencies() {
				return tolerated;
			}

			/** {@inheritDoc} */
			@Override
			public String toString() {
				return type + ": " + source.getName() + " -> " + target.getName();
			}
		};
	}
}
