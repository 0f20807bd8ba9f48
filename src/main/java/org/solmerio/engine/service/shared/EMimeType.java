package org.solmerio.engine.service.shared;

/** The MIME types of the content returned or accepted by services. */
public enum EMimeType {

	/** Plain text. */
	PLAIN("text/plain", false),

	/** HTML pages. */
	HTML("text/html", false),

	/** XML data. */
	XML("application/xml", false),

	/** JSON data. */
	JSON("application/json", false),

	/** Comma separated values. */
	CSV("text/csv", false),

	/** JavaScript code. */
	JAVASCRIPT("application/javascript", false),

	/** SVG images. */
	SVG("image/svg+xml", false),

	/** GIF images. */
	GIF("image/gif", true),

	/** JPEG images. */
	JPEG("image/jpeg", true),

	/** PNG images. */
	PNG("image/png", true),

	/** Icons, e.g. the favicon. */
	ICON("image/x-icon", true);

	/** The MIME type string, e.g. "text/plain". */
	private final String type;

	/** Whether content of this type is binary. */
	private final boolean binary;

	/** Constructor. */
	private EMimeType(String type, boolean binary) {
		this.type = type;
		this.binary = binary;
	}

	/** Returns the MIME type string, e.g. "text/plain". */
	public String getType() {
		return type;
	}

	/** Returns whether content of this type is binary. */
	public boolean isBinary() {
		return binary;
	}

	/**
	 * Returns the MIME type for the given type string (e.g. from an accept header)
	 * or <code>null</code> if the type is unknown. Parameters such as
	 * ";q=0.9" or ";charset=UTF-8" are ignored.
	 */
	public static EMimeType fromType(String type) {
		if (type == null) {
			return null;
		}
		String plainType = type.split(";", 2)[0].trim();
		for (EMimeType mimeType : values()) {
			if (mimeType.type.equalsIgnoreCase(plainType)) {
				return mimeType;
			}
		}
		return null;
	}
}
