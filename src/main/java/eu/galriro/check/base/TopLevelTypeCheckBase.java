package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for checks on the top-level types of a file.
 */
public abstract class TopLevelTypeCheckBase extends CheckImplementationBase {

	/** Collects the top-level types and processes them. */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> topLevelTypes = new ArrayList<>();
		for (ShallowEntity type : select("//TYPE")) {
			if (isTopLevelType(type)) {
				topLevelTypes.add(type);
			}
		}
		processTopLevelTypes(topLevelTypes);
	}

	/** Returns whether the type entity is a top-level type. */
	protected abstract boolean isTopLevelType(ShallowEntity typeEntity);

	/** Processes the top-level types of the file. */
	protected abstract void processTopLevelTypes(List<ShallowEntity> topLevelTypes) throws CheckException;
}
