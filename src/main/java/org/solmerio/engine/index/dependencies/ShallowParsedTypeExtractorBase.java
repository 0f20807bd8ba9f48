package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Base class of the type extractors of the languages with a shallow parser: the types are the type entities, named
 * by the enclosing package, namespaces and types, joined by the language's separator.
 */
public abstract class ShallowParsedTypeExtractorBase implements ITypeExtractor {

	/** Separates the parts of qualified names, e.g. "." in Java. */
	private final String separator;

	/** Constructor. */
	protected ShallowParsedTypeExtractorBase(String separator) {
		this.separator = separator;
	}

	/** {@inheritDoc} */
	@Override
	public List<Type> extractTypes(TokenElementInfo tokenElementInfo) {
		List<Type> types = new ArrayList<>();
		try {
			collectTypes(ShallowParserFactory.createParser(tokenElementInfo.getLanguage())
					.parseTopLevel(DependencyExtractorBase.getRawTokensWithoutComments(tokenElementInfo)), "", types);
		} catch (ShallowParserException e) {
			// a file that cannot be parsed defines no known types
		}
		return types;
	}

	/** Adds the types among the entities (and their children) to the list, with the given name prefix. */
	private void collectTypes(List<ShallowEntity> entities, String prefix, List<Type> types) {
		for (ShallowEntity entity : entities) {
			if ("package".equals(entity.getSubtype()) && entity.getName() != null) {
				prefix = entity.getName() + separator;
			} else if ((entity.getType() == EShallowEntityType.TYPE || entity.getType() == EShallowEntityType.MODULE)
					&& entity.getName() != null) {
				String name = prefix + entity.getName();
				if (entity.getType() == EShallowEntityType.TYPE) {
					types.add(new Type(name));
				}
				collectTypes(entity.getChildren(), name + separator, types);
			}
		}
	}
}
