package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Base class for checks that report a finding for every selected entity, spanning the entity.
 */
public abstract class EntityFindingCheckBase extends EntityCheckBase {

	/** Reports a finding for the entity. */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		createFinding(getFindingMessage(entity), entity);
	}

	/** Returns the message of the finding for the entity. */
	protected abstract String getFindingMessage(ShallowEntity entity);
}
