package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Base class for checks that process the entities selected by an XPath expression.
 */
public abstract class EntityCheckBase extends CheckImplementationBase {

	/** Selects the entities and processes each of them. */
	@Override
	public void execute() throws CheckException {
		for (ShallowEntity entity : select(getXPathSelectionString())) {
			processEntity(entity);
		}
	}

	/** Returns the XPath expression that selects the entities to process. */
	protected abstract String getXPathSelectionString();

	/** Processes one selected entity. */
	protected abstract void processEntity(ShallowEntity entity) throws CheckException;
}
