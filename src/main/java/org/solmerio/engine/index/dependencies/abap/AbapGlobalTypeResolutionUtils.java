package org.solmerio.engine.index.dependencies.abap;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypeTrackerFactory;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.typetracker.abap.AbapTypeInfoExtractor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.index.dependencies.ITypeLookupEnvironment;
import org.solmerio.engine.index.dependencies.type.DetailedMethodSignature;
import org.solmerio.engine.index.dependencies.type.MethodSignature;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.lib.commons.logging.NoOpLogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Resolves ABAP names against the types of a {@link ITypeLookupEnvironment}: classes and interfaces (also local ones,
 * named <code>&lt;element&gt;.&lt;CLAS|INTF&gt;/&lt;name&gt;</code>), their methods and attributes.
 */
public class AbapGlobalTypeResolutionUtils {

	/** A call on an instance variable: <code>instance-&gt;method(</code>. */
	public static final ETokenType[] INSTANCE_METHOD_CALL_SEQUENCE = { ETokenType.IDENTIFIER, ETokenType.ARROW,
			ETokenType.IDENTIFIER, ETokenType.LPAREN };

	/** A call of an interface method on an instance variable: <code>instance-&gt;interface~method</code>. */
	public static final ETokenType[] INSTANCE_INTERFACE_METHOD_CALL_SEQUENCE = { ETokenType.IDENTIFIER,
			ETokenType.ARROW, ETokenType.IDENTIFIER, ETokenType.TILDE, ETokenType.IDENTIFIER };

	/** A constructor call: <code>NEW type(</code> (the type may be <code>#</code>). */
	public static final ETokenType[] CONSTRUCTOR_CALL_SEQUENCE = { ETokenType.NEW, ETokenType.IDENTIFIER };

	/** The object types that can be the type of a variable that methods are called on. */
	private static final EAbapObjectType[] CLASS_OBJECT_TYPES = { EAbapObjectType.CLAS, EAbapObjectType.INTF };

	/** Prefix of reference types. */
	private static final String REF_TO = "REF TO ";

	/** No instances. */
	private AbapGlobalTypeResolutionUtils() {
	}

	/**
	 * Looks up the class or interface of the given name. A name with a dot is a local type of the element before the
	 * last dot.
	 */
	public static Optional<Type> lookupType(String typeName, ITypeLookupEnvironment typeLookupEnvironment) {
		int lastDot = typeName.lastIndexOf('.');
		String prefix = typeName.substring(0, lastDot + 1);
		for (EAbapObjectType objectType : CLASS_OBJECT_TYPES) {
			String uniqueName = prefix
					+ new UniqueAbapElementName(typeName.substring(lastDot + 1), objectType).getUniqueName();
			if (typeLookupEnvironment.isKnownType(uniqueName)) {
				return Optional.of(typeLookupEnvironment.lookupType(uniqueName));
			}
		}
		return Optional.empty();
	}

	/** Removes a leading <code>REF TO</code> from a declared type. */
	public static String stripRefTo(String typeName) {
		String trimmed = typeName.trim();
		if (StringUtils.startsWithIgnoreCase(trimmed, REF_TO)) {
			return trimmed.substring(REF_TO.length()).trim();
		}
		return trimmed;
	}

	/**
	 * Creates the type resolution for the entities of a file: the variables visible at each entity, and in all
	 * entities the attributes that the class definitions of the file declare (visible in the method
	 * implementations).
	 */
	public static ITypeResolution createGlobalTypeResolution(List<ShallowEntity> entities,
			ITypeLookupEnvironment typeLookupEnvironment) {
		ITypeResolution local = TypeTrackerFactory.createTypeTracker(ELanguage.ABAP).createTypeResolution(entities,
				new NoOpLogger());
		Map<String, TypedVariable> attributes = new HashMap<>();
		AbapTypeInfoExtractor extractor = new AbapTypeInfoExtractor();
		for (ShallowEntity type : entities) {
			if (type.getType() == EShallowEntityType.TYPE) {
				for (ShallowEntity child : type.getChildren()) {
					extractor.extract(child).forEach(variable -> attributes.put(variable.getVariableName(), variable));
				}
			}
		}
		return entity -> new ScopedTypeLookup(attributes) {
			/** {@inheritDoc} */
			@Override
			public TypedVariable getTypeInfo(String variableName) {
				TypedVariable variable = local.getTypeLookup(entity).getTypeInfo(variableName);
				if (variable != null) {
					return variable;
				}
				return super.getTypeInfo(variableName);
			}
		};
	}

	/**
	 * Returns the signature of the method of the given name in the type or (for inherited methods) its super types.
	 */
	public static Optional<DetailedMethodSignature> getCalledMethodSignature(String methodName, Type type,
			ITypeLookupEnvironment typeLookupEnvironment) {
		if (type.getMethods() != null) {
			for (MethodSignature method : type.getMethods()) {
				if (method instanceof DetailedMethodSignature && method.methodName.equalsIgnoreCase(methodName)) {
					return Optional.of((DetailedMethodSignature) method);
				}
			}
		}
		if (type.getSuperTypes() != null) {
			for (String superTypeName : type.getSuperTypes()) {
				Type superType = typeLookupEnvironment.lookupType(superTypeName);
				if (superType != null) {
					Optional<DetailedMethodSignature> signature = getCalledMethodSignature(methodName, superType,
							typeLookupEnvironment);
					if (signature.isPresent()) {
						return signature;
					}
				}
			}
		}
		return Optional.empty();
	}

	/** Returns the type of the <code>RETURNING</code> parameter of the signature (without REF TO), if any. */
	public static Optional<String> getMethodReturnType(Optional<DetailedMethodSignature> signature) {
		return signature.flatMap(method -> method.parameters.stream()
				.filter(parameter -> parameter.getModifiers().stream()
						.anyMatch(modifier -> modifier.getText().equalsIgnoreCase("returning")))
				.map(parameter -> stripRefTo(parameter.getTypeName())).findFirst());
	}

	/** Returns the return type of the called method of the type, if it is known. */
	public static Optional<String> getCalledMethodReturnType(String methodName, Type type,
			ITypeLookupEnvironment typeLookupEnvironment) {
		return getMethodReturnType(getCalledMethodSignature(methodName, type, typeLookupEnvironment));
	}
}
