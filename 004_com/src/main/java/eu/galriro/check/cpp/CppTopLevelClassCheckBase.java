/*
 * Narrows the shared top-level-type check base to C++ by deciding which type entities count as
 * top-level classes.
 */
package eu.galriro.check.cpp;

import eu.galriro.check.base.TopLevelTypeCheckBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

/**
 * Base class for checks on top-level C++ classes.
 */
public abstract class CppTopLevelClassCheckBase extends TopLevelTypeCheckBase {

	@Override
	protected boolean isTopLevelType(ShallowEntity typeEntity) {
		// Delegates the decision entirely to the C++ language feature parser.
		return LanguageFeatureParser.CPP.isTopLevelClass(typeEntity);
	}

}
