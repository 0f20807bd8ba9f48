package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Base class for checks that report a finding on the first line of every selected entity.
 */
public abstract class EntityFirstLineFindingCheckBase extends EntityFindingCheckBase {

	/** Reports a finding on the first line of the entity. */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		createFindingOnFirstLine(getFindingMessage(entity), entity);
	}
}
