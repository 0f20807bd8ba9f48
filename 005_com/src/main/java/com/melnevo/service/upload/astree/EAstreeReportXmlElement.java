package com.melnevo.service.upload.astree;

import org.solmerio.lib.commons.enums.EnumValueMap;

/**
 * Each constant name is the upper-cased XML element name it matches. Renaming a constant changes
 * which element is recognized.
 */
public enum EAstreeReportXmlElement {
	ALARM_MESSAGE, ERROR_MESSAGE, FUNCTION, FILE, LOCATION, TEXTLINE, ALARM_TYPE, ALARM_CATEGORY, RULE_DESCRIPTION, CHECK_DESCRIPTION, RULE, CHECK;

	/**
	 * Helper to get {@link EAstreeReportXmlElement} from upper-cased XML element
	 * names.
	 */
	public static final EnumValueMap<EAstreeReportXmlElement> VALUES = new EnumValueMap<>(
			EAstreeReportXmlElement.class);
}
