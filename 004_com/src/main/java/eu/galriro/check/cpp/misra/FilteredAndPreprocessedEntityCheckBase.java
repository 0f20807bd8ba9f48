package eu.galriro.check.cpp.misra;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * This base class automatically selects entities from the filtered and preprocessed code view.
 */
public abstract class FilteredAndPreprocessedEntityCheckBase extends EntityCheckBase {

	@Override
	protected List<ShallowEntity> select(String xPathExpression) throws CheckException {
		// Redirects every root-less selection to the filtered, preprocessed view, so subclasses
		// see entities of that view.
		return select(context.getRootEntity(ECodeViewOption.FILTERED_PREPROCESSED), xPathExpression);
	}

}
