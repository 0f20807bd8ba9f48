package com.melnevo.service.resource;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.abap.adt.AdtResourceUrl;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Creates links that open ABAP code in the ABAP Development Tools (ADT). */
public class AdtUrlAnnotator {

	/** Scheme of ADT links. */
	private static final String ADT_SCHEME = "adt";

	/** Common path prefix of ADT resources. */
	private static final String ADT_PATH_PREFIX = "/sap/bc/adt/";

	/**
	 * Returns the ADT link for the ABAP element stored in the given token element, in the system with the given id.
	 * 
	 * @throws SolmeRioException
	 *             if the element is no ABAP source element that ADT can open.
	 */
	public static AdtResourceUrl getAdtResourceUrl(TokenElementInfo tokenElementInfo, String systemId)
			throws SolmeRioException {
		UniqueAbapElementName element;
		try {
			element = AbapUtils.createElementNameFromPath(tokenElementInfo.getUniformPath());
		} catch (IllegalArgumentException e) {
			throw new SolmeRioException(e.getMessage(), e);
		}

		String name = URLEncoder.encode(element.getObjectName().toLowerCase(), StandardCharsets.UTF_8);
		String resourcePath;
		switch (element.getObjectType()) {
		case CLAS:
			resourcePath = "oo/classes/" + name + "/source/main";
			break;
		case INTF:
			resourcePath = "oo/interfaces/" + name + "/source/main";
			break;
		case PROG:
			resourcePath = "programs/programs/" + name + "/source/main";
			break;
		case FUGR:
			resourcePath = "programs/includes/" + name + "/source/main";
			break;
		default:
			throw new SolmeRioException("ABAP objects of type " + element.getObjectType()
					+ " cannot be opened in ADT: " + tokenElementInfo.getUniformPath());
		}

		try {
			return new AdtResourceUrl(new URI(ADT_SCHEME + "://" + systemId + ADT_PATH_PREFIX + resourcePath));
		} catch (URISyntaxException e) {
			throw new SolmeRioException("Invalid ADT link for system " + systemId + ": " + e.getMessage(), e);
		}
	}
}
