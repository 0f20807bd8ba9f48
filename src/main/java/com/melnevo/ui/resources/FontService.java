package com.melnevo.ui.resources;

import java.util.Collections;
import java.util.Map;

import org.solmerio.engine.service.shared.EMimeType;

/**
 * Names the main fonts of the web UI, which every page preloads. The fonts belong to the web UI's resources, which
 * are not part of the code, so there are none.
 */
public class FontService {

	/** Returns the paths of the main fonts with their MIME types (none). */
	public static Map<String, EMimeType> getMainFonts() {
		return Collections.emptyMap();
	}
}
