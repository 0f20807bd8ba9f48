package eu.galriro.check.cpp;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.CheckException;

/**
 * {@link EntityCheckBase} for C++
 */
public abstract class CppOnlyEntityCheckBase extends EntityCheckBase {

	/**
	 * Executes the check iff the file is CPP and triggers
	 * {@link EntityCheckBase#execute()}.
	 */
	@Override
	public void execute() throws CheckException {
		// Files that are not C++ yield no findings and never reach entity selection.
		if (!isCpp()) {
			return;
		}

		super.execute();
	}

}
