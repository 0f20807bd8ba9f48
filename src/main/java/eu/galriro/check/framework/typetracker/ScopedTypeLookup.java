package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * The variables visible at one entity, by name.
 */
public class ScopedTypeLookup {

	/** The visible variables by name. */
	private final Map<String, TypedVariable> variables;

	/** Constructor. */
	public ScopedTypeLookup(Map<String, TypedVariable> variables) {
		this.variables = new HashMap<>(variables);
	}

	/** Returns the variable visible under the name, or <code>null</code> if none is known. */
	public TypedVariable getTypeInfo(String variableName) {
		return variables.get(variableName);
	}

	/**
	 * Returns whether a variable with the given name is visible that is not declared by the given entity, i.e. it
	 * shadows the variable of that entity.
	 */
	public boolean isShadowingVariable(String variableName, ShallowEntity declaringEntity) {
		TypedVariable variable = variables.get(variableName);
		return variable != null && variable.getDeclaringEntity() != declaringEntity;
	}
}
