/*
 * Holds one alarm or error message from an Astree XML report: the id of its location, its type, a
 * duplicate flag and the text lines collected from its child elements. The report handler creates
 * it at the message's start tag and adds each finished text line, and the parser later reads the
 * location id, type and joined message text to build a finding.
 */
package com.melnevo.service.upload.astree;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class AstreeAlarmMessage {

	/**
	 * Any duplicate attribute value other than this one, including a missing attribute (null),
	 * marks the message as a duplicate.
	 */
	private static final String NOT_DUPLICATE = "0";

	private final String locationId;
	private final String type;
	private final boolean duplicate;
	private final List<TextLine> textlines = new ArrayList<>();

	public String getMessage() {
		// Joins the contents of the text lines in the order they were added, separated by a single
		// space; lines "Invalid" and "division" give "Invalid division".
		return StringUtils.concat(CollectionUtils.map(textlines, line -> line.getContent()), " ");
	}

	public static class TextLine {

		private String content;
		private final String location;

		public TextLine(String location) {
			this.location = location;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getLocation() {
			return location;
		}

		@Override
		public String toString() {
			return "TextLine [content=" + content + ", location=" + location + "]";
		}

	}

	public AstreeAlarmMessage(String locationId, String type, String duplicate) {
		this.duplicate = !NOT_DUPLICATE.equals(duplicate);
		this.type = type;
		this.locationId = locationId;
	}

	@Override
	public String toString() {
		return "AstreeAlarmMessage [locationId=" + getLocationId() + ", type=" + getType() + ", duplicate=" + duplicate
				+ ", textlines=" + textlines + "]";
	}

	public void addTextline(TextLine currentTextline) {
		this.textlines.add(currentTextline);
	}

	public String getLocationId() {
		return locationId;
	}

	public String getType() {
		return type;
	}
}
