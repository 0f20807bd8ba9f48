/*
 * Collects the contents of an Astree XML report during a SAX parse into lists that callers read
 * afterwards through the getters. startElement maps each element's local name to an
 * EAstreeReportXmlElement and dispatches on it: function, file and location elements become
 * records at once, while messages, text lines, alarm types, categories, rule and check
 * descriptions and rules are held in a current field until endElement finishes them with the
 * trimmed text gathered by characters and stores them. Text lines go to the open message and
 * checks to the open rule, so they must be nested inside those elements.
 */
package com.melnevo.service.upload.astree;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class AstreeReportHandler extends DefaultHandler {

	private final List<AstreeAlarmMessage> alarmMessages = new ArrayList<>();
	private final List<AstreeFunction> functions = new ArrayList<>();
	private final List<AstreeFile> files = new ArrayList<>();
	private final List<AstreeLocation> locations = new ArrayList<>();
	private final List<AstreeAlarmType> alarmTypes = new ArrayList<>();
	private final List<AstreeAlarmCategory> alarmCategories = new ArrayList<>();
	private final List<AstreeRuleDescription> ruleDescriptions = new ArrayList<>();
	private final List<AstreeCheckDescription> checkDescriptions = new ArrayList<>();
	private final List<AstreeRule> rules = new ArrayList<>();

	/**
	 * Each is set by a start handler and read by the matching end handler; every end handler
	 * except handleAlarmMessageEnd sets its field back to null after storing the object.
	 */
	private AstreeAlarmMessage currentAlarmMessage = null;
	private AstreeAlarmMessage.TextLine currentTextline = null;
	private AstreeAlarmType currentAlarmType = null;
	private AstreeAlarmCategory currentAlarmCategory = null;
	private AstreeRuleDescription currentRuleDescription = null;
	private AstreeCheckDescription currentCheckDescription = null;
	private AstreeRule currentRule;

	/**
	 * SAX may deliver one element's text in several characters calls, so the pieces are appended
	 * here until the end tag reads them.
	 */
	private final StringBuilder textContent = new StringBuilder();

	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Clearing at every start tag means an end handler sees only the text after the most
		// recent start tag, so text before a nested child element is dropped.
		textContent.setLength(0);

		EAstreeReportXmlElement element = getElementType(localName);
		// A null lookup result means the local name is not one of the enum's elements, and the
		// element is ignored.
		if (element == null) {
			return;
		}

		switch (element) {
		// Error messages are built and stored exactly like alarm messages, in the same list.
		case ALARM_MESSAGE:
		case ERROR_MESSAGE:
			handleAlarmMessageStart(attributes);
			break;
		case TEXTLINE:
			handleTextlineStart(attributes);
			break;
		case FUNCTION:
			handleFunction(attributes);
			break;
		case FILE:
			handleFile(attributes);
			break;
		case LOCATION:
			handleLocation(attributes);
			break;
		case ALARM_TYPE:
			handleAlarmTypeStart(attributes);
			break;
		case ALARM_CATEGORY:
			handleAlarmCategoryStart(attributes);
			break;
		case RULE_DESCRIPTION:
			handleRuleDescriptionStart(attributes);
			break;
		case CHECK_DESCRIPTION:
			handleCheckDescriptionStart(attributes);
			break;
		case RULE:
			handleRuleStart(attributes);
			break;
		case CHECK:
			handleCheck(attributes);
			break;
		default:
			break;
		}

	}

	private void handleCheck(Attributes attributes) {
		// Needs an open rule element, since the check is added to currentRule.
		currentRule.addCheck(new AstreeCheck(attributes));
	}

	private void handleRuleStart(Attributes attributes) {
		currentRule = new AstreeRule(attributes);
	}

	private void handleCheckDescriptionStart(Attributes attributes) {
		currentCheckDescription = new AstreeCheckDescription(attributes);
	}

	private void handleRuleDescriptionStart(Attributes attributes) {
		currentRuleDescription = new AstreeRuleDescription(attributes);
	}

	private void handleAlarmCategoryStart(Attributes attributes) {
		currentAlarmCategory = new AstreeAlarmCategory(attributes);
	}

	private void handleAlarmTypeStart(Attributes attributes) {
		currentAlarmType = new AstreeAlarmType(attributes);
	}

	private void handleLocation(Attributes attributes) {
		locations.add(new AstreeLocation(attributes));
	}

	private void handleFile(Attributes attributes) {
		files.add(new AstreeFile(attributes));
	}

	private void handleFunction(Attributes attributes) {
		functions.add(new AstreeFunction(attributes));
	}

	private void handleTextlineStart(Attributes attributes) {
		// Only the line's location_id is taken here; its content is filled in at the end tag.
		currentTextline = new AstreeAlarmMessage.TextLine(attributes.getValue("location_id"));
	}

	private void handleAlarmMessageStart(Attributes attributes) {
		currentAlarmMessage = new AstreeAlarmMessage(attributes.getValue("location_id"), attributes.getValue("type"),
				attributes.getValue("duplicate"));
	}

	/** {@inheritDoc} */
	@Override
	public void endElement(String uri, String localName, String qName) {

		EAstreeReportXmlElement element = getElementType(localName);
		if (element == null) {
			return;
		}
		switch (element) {
		case ALARM_MESSAGE:
		case ERROR_MESSAGE:
			handleAlarmMessageEnd();
			break;
		case TEXTLINE:
			handleTextlineEnd();
			break;
		case ALARM_TYPE:
			handleAlarmTypeEnd();
			break;
		case ALARM_CATEGORY:
			handleAlarmCategoryEnd();
			break;
		case RULE_DESCRIPTION:
			handleruleDescriptionEnd();
			break;
		case CHECK_DESCRIPTION:
			handleCheckDescriptionEnd();
			break;
		case RULE:
			handleRuleEnd();
			break;
		default:
			break;
		}

	}

	private void handleRuleEnd() {
		this.rules.add(currentRule);
		currentRule = null;
	}

	private void handleCheckDescriptionEnd() {
		currentCheckDescription.setDescription(currentText());
		this.checkDescriptions.add(currentCheckDescription);
		currentCheckDescription = null;
	}

	private void handleruleDescriptionEnd() {
		currentRuleDescription.setDescription(currentText());
		this.ruleDescriptions.add(currentRuleDescription);
		currentRuleDescription = null;
	}

	private void handleAlarmCategoryEnd() {
		currentAlarmCategory.setName(currentText());
		this.alarmCategories.add(currentAlarmCategory);
		currentAlarmCategory = null;
	}

	private void handleAlarmTypeEnd() {
		currentAlarmType.setName(currentText());
		this.alarmTypes.add(currentAlarmType);
		currentAlarmType = null;
	}

	private void handleTextlineEnd() {
		// Sets the trimmed text and attaches the line to the open alarm message, so lines keep
		// their document order.
		currentTextline.setContent(currentText());
		currentAlarmMessage.addTextline(currentTextline);
		currentTextline = null;
	}

	private static EAstreeReportXmlElement getElementType(String localName) {
		// Upper-cases the local name to match the enum constant names, so "alarm_message" maps to
		// ALARM_MESSAGE.
		return EAstreeReportXmlElement.VALUES.valueOf(localName.toUpperCase());
	}

	private void handleAlarmMessageEnd() {
		// Messages are stored when they close, so the list follows the order of their closing
		// tags.
		alarmMessages.add(currentAlarmMessage);
	}

	private String currentText() {
		// Trims leading and trailing whitespace, such as the indentation around an element's text.
		return textContent.toString().trim();
	}

	/** {@inheritDoc} */
	@Override
	public void characters(char[] ch, int start, int length) {
		textContent.append(ch, start, length);

	}

	public List<AstreeAlarmMessage> getAlarmMessages() {
		// Returns the handler's own list, not a copy, so changes made by one caller are seen by
		// later callers.
		return alarmMessages;
	}

	public List<AstreeFunction> getFunctions() {
		return functions;
	}

	public List<AstreeFile> getFiles() {
		return files;
	}

	public List<AstreeLocation> getLocations() {
		return locations;
	}

	public List<AstreeAlarmCategory> getAlarmCategories() {
		return alarmCategories;
	}

	public List<AstreeAlarmType> getAlarmTypes() {
		return alarmTypes;
	}

	public List<AstreeRuleDescription> getRuleDescriptions() {
		return ruleDescriptions;
	}

	public List<AstreeCheckDescription> getCheckDescriptions() {
		return checkDescriptions;
	}

	public List<AstreeRule> getRules() {
		return rules;
	}

}
