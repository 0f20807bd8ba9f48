package eu.galriro.check.cpp;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

/**
 * This check is searching for bad practice in the class context. This catches general cases where a class attribute
 * should not be public.
 */
@Check(name = "Public class attribute (C++)", description = "Classes should not have public attributes as this violates encapsulation. Instead access should be provided using public methods. This rule does not apply to constants and to attributes in structs.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.CPP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CppPublicClassAttributeCheck extends EntityCheckBase {

	@Override
	protected String getXPathSelectionString() {
		// Only the class subtype is selected; structs are exempt, as the check description states.
		return "//TYPE[subtype('class')]";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		/* The initial visibility of the class will be private. */
		ETokenType currentVisibility = ETokenType.PRIVATE;

		// Children are visited in source order and the last access specifier seen applies to the
		// attributes after it, starting from private.
		for (ShallowEntity child : entity.getChildren()) {
			switch (child.getType()) {
			case META:
				// Only META children can change the visibility; META subtypes that are not access
				// specifiers leave it unchanged.
				currentVisibility = updateVisibility(child, currentVisibility);
				break;

			case ATTRIBUTE:
				// Constants are exempt even when public.
				if (currentVisibility == ETokenType.PUBLIC && !LanguageFeatureParser.CPP.isConstant(child)) {
					createFindingOnFirstLine("Attribute `" + child.getName() + "` should not be public", child);
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Returns the visibility at the end of the given meta entity.
	 */
	private static ETokenType updateVisibility(ShallowEntity metaEntity, ETokenType oldVisibility) {
		switch (metaEntity.getSubtype()) {
		case "public":
			return ETokenType.PUBLIC;
		case "protected":
			return ETokenType.PROTECTED;
		case "private":
			return ETokenType.PRIVATE;
		default:
			// Any other META subtype keeps the previous visibility.
			return oldVisibility;
		}
	}

}
