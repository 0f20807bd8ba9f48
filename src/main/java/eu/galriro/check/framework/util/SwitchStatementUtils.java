package eu.galriro.check.framework.util;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Utility methods for switch statements and their labels.
 */
public final class SwitchStatementUtils {

	/** No instances. */
	private SwitchStatementUtils() {
	}

	/** Returns whether the entity is a switch statement. */
	public static boolean isSwitch(ShallowEntity entity) {
		return entity != null && entity.getType() == EShallowEntityType.STATEMENT
				&& "switch".equals(entity.getSubtype());
	}

	/** Returns whether the entity is a case label. */
	public static boolean isCase(ShallowEntity entity) {
		return entity != null && entity.getType() == EShallowEntityType.META && "case".equals(entity.getSubtype());
	}

	/** Returns whether the entity is a default label. */
	public static boolean isDefault(ShallowEntity entity) {
		return entity != null && entity.getType() == EShallowEntityType.META && "default".equals(entity.getSubtype());
	}

	/** Returns whether the entity is a case or default label. */
	public static boolean isCaseOrDefault(ShallowEntity entity) {
		return isCase(entity) || isDefault(entity);
	}
}
