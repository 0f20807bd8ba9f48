package org.solmerio.engine.index.dependencies;

import java.util.List;

import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of the type extractors of languages whose files each define one type named after the file (e.g. a
 * Matlab function, a HANA view or a Simulink model): the type is the file name without extension.
 */
public abstract class FileNameTypeExtractorBase implements ITypeExtractor {

	/** {@inheritDoc} */
	@Override
	public List<Type> extractTypes(TokenElementInfo tokenElementInfo) {
		String fileName = StringUtils.getLastPart(tokenElementInfo.getUniformPath(), '/');
		return List.of(new Type(StringUtils.removeLastPart(fileName, '.')));
	}
}
