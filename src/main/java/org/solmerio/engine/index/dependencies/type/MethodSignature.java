package org.solmerio.engine.index.dependencies.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** The signature of a method of a {@link Type}: its name and the type names of its parameters. */
public class MethodSignature implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The name of the method. */
	public final String methodName;

	/** The type names of the parameters, in order. */
	public final List<String> parameterTypes;

	/** Creates a signature. */
	public MethodSignature(String methodName, List<String> parameterTypes) {
		this.methodName = methodName;
		this.parameterTypes = new ArrayList<>(parameterTypes);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		MethodSignature other = (MethodSignature) obj;
		return Objects.equals(methodName, other.methodName) && parameterTypes.equals(other.parameterTypes);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(methodName, parameterTypes);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return methodName + "(" + String.join(", ", parameterTypes) + ")";
	}
}
