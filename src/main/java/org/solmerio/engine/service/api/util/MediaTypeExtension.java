package org.solmerio.engine.service.api.util;

import javax.ws.rs.core.MediaType;

/** Media types that {@link MediaType} does not define. */
public class MediaTypeExtension {

	/** The media type of ZIP archives. */
	public static final String ZIP = "application/zip";

	/** The media type of ZIP archives. */
	public static final MediaType ZIP_TYPE = MediaType.valueOf(ZIP);
}
