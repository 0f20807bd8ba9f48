package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * A variable (local variable, parameter or attribute) with its declared type.
 */
public class TypedVariable implements Serializable {

	/** Version of this class for serialization (variables are kept in stored method signatures). */
	private static final long serialVersionUID = 1;

	/** The name of the variable. */
	private final String variableName;

	/** The declared type as written, e.g. <code>String[]</code>. */
	private final String typeName;

	/** The modifier tokens of the declaration, e.g. <code>final</code>. */
	private final List<IToken> modifiers;

	/** The entity that declares the variable (not stored, as entities are not serializable). */
	private final transient ShallowEntity declaringEntity;

	/** Constructor. */
	public TypedVariable(String variableName, String typeName, List<IToken> modifiers, ShallowEntity declaringEntity) {
		this.variableName = variableName;
		this.typeName = typeName;
		this.modifiers = modifiers;
		this.declaringEntity = declaringEntity;
	}

	/** Returns the name of the variable. */
	public String getVariableName() {
		return variableName;
	}

	/** Returns the declared type as written. */
	public String getTypeName() {
		return typeName;
	}

	/** Returns the modifier tokens of the declaration. */
	public List<IToken> getModifiers() {
		return Collections.unmodifiableList(modifiers);
	}

	/** Returns the entity that declares the variable. */
	public ShallowEntity getDeclaringEntity() {
		return declaringEntity;
	}

	/** Returns type and name. */
	@Override
	public String toString() {
		return typeName + " " + variableName;
	}
}
