package org.solmerio.engine.index.dependencies.type;

import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link MethodSignature} that also keeps the declared parameters, each with its kind (e.g. the
 * <code>EXPORTING</code> or <code>RETURNING</code> token) as modifier.
 */
public class DetailedMethodSignature extends MethodSignature {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The parameters of the method, in order. */
	public final List<TypedVariable> parameters;

	/** Creates the signature; the parameter types of the plain signature are those of the parameters. */
	public DetailedMethodSignature(String methodName, List<TypedVariable> parameters) {
		super(methodName, parameters.stream().map(TypedVariable::getTypeName).toList());
		this.parameters = new ArrayList<>(parameters);
	}
}
