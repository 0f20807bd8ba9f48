package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.lib.commons.logging.ILogger;

/**
 * The type tracker: walks the entities with nested scopes and records the variables visible at each entity. Attributes
 * of a type are visible in the whole type, parameters in the whole method, and local variables from their declaration
 * to the end of the enclosing block.
 */
/* package */ class TypeTracker implements ITypeTracker {

	/** The extractor of declared variables. */
	private final ITypeInfoExtractor extractor;

	/** Constructor. */
	/* package */ TypeTracker(ITypeInfoExtractor extractor) {
		this.extractor = extractor;
	}

	/** {@inheritDoc} */
	@Override
	public ITypeResolution createTypeResolution(List<ShallowEntity> entities, ILogger logger) {
		Map<ShallowEntity, ScopedTypeLookup> lookups = new IdentityHashMap<>();
		resolve(entities, new HashMap<>(), lookups);
		// Copies of the entities (e.g. the C/C++ entities without preprocessor tokens) share the tokens, so an
		// entity that is not known itself is looked up by its first token and type.
		Map<IToken, List<ShallowEntity>> entitiesByFirstToken = new IdentityHashMap<>();
		for (ShallowEntity entity : lookups.keySet()) {
			IToken firstToken = getFirstToken(entity);
			if (firstToken != null) {
				entitiesByFirstToken.computeIfAbsent(firstToken, token -> new ArrayList<>()).add(entity);
			}
		}
		return entity -> {
			ScopedTypeLookup lookup = lookups.get(entity);
			if (lookup != null) {
				return lookup;
			}
			for (ShallowEntity candidate : entitiesByFirstToken.getOrDefault(getFirstToken(entity), List.of())) {
				if (candidate.getType() == entity.getType()
						&& Objects.equals(candidate.getSubtype(), entity.getSubtype())) {
					return lookups.get(candidate);
				}
			}
			return new ScopedTypeLookup(new HashMap<>());
		};
	}

	/** Returns the first token of the entity, or <code>null</code> if it has none. */
	private static IToken getFirstToken(ShallowEntity entity) {
		if (entity == null || entity.getStartTokenIndex() >= entity.getAllTokens().size()
				|| entity.getStartTokenIndex() >= entity.getEndTokenIndex()) {
			return null;
		}
		return entity.getAllTokens().get(entity.getStartTokenIndex());
	}

	/** Records the lookups of the entities, which see the given scope (which declarations extend). */
	private void resolve(List<ShallowEntity> entities, Map<String, TypedVariable> scope,
			Map<ShallowEntity, ScopedTypeLookup> lookups) {
		for (ShallowEntity entity : entities) {
			if (entity.getType() == EShallowEntityType.ATTRIBUTE) {
				// attributes are visible in the whole type, also before their declaration
				putAll(scope, extractor.extract(entity));
			}
		}
		for (ShallowEntity entity : entities) {
			List<TypedVariable> declared = extractor.extract(entity);
			if (entity.hasChildren() || entity.getType() == EShallowEntityType.METHOD
					|| entity.getType() == EShallowEntityType.TYPE) {
				Map<String, TypedVariable> inner = new HashMap<>(scope);
				putAll(inner, declared);
				lookups.put(entity, new ScopedTypeLookup(inner));
				resolve(entity.getChildren(), inner, lookups);
				if (declaresInEnclosingBlock(entity)) {
					putAll(scope, declared);
				}
			} else {
				putAll(scope, declared);
				lookups.put(entity, new ScopedTypeLookup(scope));
			}
		}
	}

	/**
	 * Returns whether the entity is a statement whose children are only lambdas or classes (e.g. a local variable
	 * initialized with a lambda), so its declarations remain visible to the later statements of the block.
	 */
	private static boolean declaresInEnclosingBlock(ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.STATEMENT) {
			return false;
		}
		for (ShallowEntity child : entity.getChildren()) {
			if (child.getType() == EShallowEntityType.STATEMENT) {
				return false;
			}
		}
		return true;
	}

	/** Adds the variables to the scope by name. */
	private static void putAll(Map<String, TypedVariable> scope, List<TypedVariable> variables) {
		for (TypedVariable variable : variables) {
			scope.put(variable.getVariableName(), variable);
		}
	}
}
