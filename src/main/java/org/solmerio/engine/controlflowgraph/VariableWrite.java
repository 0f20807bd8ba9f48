package org.solmerio.engine.controlflowgraph;

import java.util.Objects;

/**
 * A write of a value to a variable in a single node of a control flow graph. The write records
 * which variable is changed and what kind of value it receives, which is all that the dataflow
 * analyses (dead store, null pointer) need to know about the right-hand side.
 */
public class VariableWrite {

	/** The kinds of values a variable can receive. */
	public enum EVariableWriteType {

		/** A definite non-null value such as a literal or a newly created object. */
		VALUE,

		/** The null value. */
		NULL,

		/** An empty (but non-null) value, e.g. a default-initialized value type or empty string. */
		EMPTY,

		/** The value of another variable, given by {@link VariableWrite#getValueVariable()}. */
		VARIABLE,

		/** Any other value whose nullness is unknown, e.g. the result of a method call. */
		OTHER
	}

	/** The name of the variable that is written. */
	private final String changedVariable;

	/** The kind of value written. */
	private final EVariableWriteType type;

	/**
	 * The variable whose value is copied for writes of type {@link EVariableWriteType#VARIABLE},
	 * otherwise <code>null</code>.
	 */
	private final String valueVariable;

	/**
	 * Whether this write is an implicit default initialization, e.g. of a C# out parameter or a
	 * declared but not explicitly initialized variable.
	 */
	private final boolean defaultInitialization;

	/** Creates a write that is no default initialization and copies no variable. */
	public VariableWrite(String changedVariable, EVariableWriteType type) {
		this(changedVariable, type, null, false);
	}

	/**
	 * Creates a write. The value variable must be given exactly for writes of type
	 * {@link EVariableWriteType#VARIABLE}.
	 */
	public VariableWrite(String changedVariable, EVariableWriteType type, String valueVariable,
			boolean defaultInitialization) {
		this.changedVariable = Objects.requireNonNull(changedVariable, "changedVariable");
		this.type = Objects.requireNonNull(type, "type");
		if ((type == EVariableWriteType.VARIABLE) != (valueVariable != null)) {
			throw new IllegalArgumentException(
					"A value variable must be given exactly for writes of type VARIABLE, but type is " + type
							+ " and value variable is " + valueVariable);
		}
		this.valueVariable = valueVariable;
		this.defaultInitialization = defaultInitialization;
	}

	/** Creates a write that copies the value of the given variable. */
	public static VariableWrite copyOf(String changedVariable, String valueVariable) {
		return new VariableWrite(changedVariable, EVariableWriteType.VARIABLE, valueVariable, false);
	}

	/** Returns the name of the variable that is written. */
	public String getChangedVariable() {
		return changedVariable;
	}

	/** Returns the kind of value written. */
	public EVariableWriteType getType() {
		return type;
	}

	/**
	 * Returns the variable whose value is copied. This is only non-null for writes of type
	 * {@link EVariableWriteType#VARIABLE}.
	 */
	public String getValueVariable() {
		return valueVariable;
	}

	/** Returns whether this write is an implicit default initialization. */
	public boolean isDefaultInitialization() {
		return defaultInitialization;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof VariableWrite)) {
			return false;
		}
		VariableWrite write = (VariableWrite) other;
		return changedVariable.equals(write.changedVariable) && type == write.type
				&& Objects.equals(valueVariable, write.valueVariable)
				&& defaultInitialization == write.defaultInitialization;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(changedVariable, type, valueVariable, defaultInitialization);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		String value;
		if (type == EVariableWriteType.VARIABLE) {
			value = valueVariable;
		} else {
			value = type.name();
		}
		if (defaultInitialization) {
			value += " (default)";
		}
		return changedVariable + " := " + value;
	}
}
