/*
 * Serves image bytes for a target path by asking a shared, static set of registered retrievers for
 * the path prefixed with "images/". The extension must be one of five known image types, which
 * also picks the MIME type of the response. The first retriever in the set's iteration order that
 * returns a resource wins, and its bytes are returned.
 */
package com.melnevo.ui.resources;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.AutoCachingServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;

/**
 * A service returning files from our images folder. The path in the target URI
 * must point to the image file.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = ImageService.IMAGE_BASE_PATH, scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Provides images from the resources directory. The path for the image "
		+ "must be provided after the slash.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "an image", description = "Returns the image.")
public class ImageService extends AutoCachingServiceBase {

	/** The base path for images. */
	public static final String IMAGE_BASE_PATH = "images/";

	/** The map of file endings to mime types. */
	private final Map<String, EMimeType> fileEndings = new HashMap<>();

	/** Registered image retrievers used for the image lookup. */
	private static final Set<ImageRetriever> IMAGE_RETRIEVERS = new HashSet<>();

	/** Registers the provided image retriever for image lookup. */
	public static void registerLookupContext(ImageRetriever imageRetriever) {
		// The set is static, so registration affects every instance; a retriever equal to one
		// already registered is not added twice.
		IMAGE_RETRIEVERS.add(imageRetriever);
	}

	/** Constructor containing all file endings of images we support. */
	public ImageService() {
		// Keys are matched exactly, so the extension taken from the target must equal one of these
		// lower-case strings.
		fileEndings.put("gif", EMimeType.GIF);
		fileEndings.put("jpg", EMimeType.JPEG);
		fileEndings.put("jpeg", EMimeType.JPEG);
		fileEndings.put("png", EMimeType.PNG);
		fileEndings.put("svg", EMimeType.SVG);
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult createResult(HttpQuery query) throws ServiceException {
		String imagePath = query.getTarget();

		String ending = UniformPathUtils.getExtension(imagePath);
		// Unsupported extensions are rejected before any retriever is consulted.
		if (!fileEndings.containsKey(ending)) {
			throw new InternalServiceException("Unknown type of image: " + ending);
		}

		for (ImageRetriever imageRetriever : IMAGE_RETRIEVERS) {
			// A target "icons/logo.svg" is requested as "images/icons/logo.svg".
			Optional<Resource> imageResource = imageRetriever.getImage(IMAGE_BASE_PATH + imagePath);
			if (imageResource.isPresent()) {
				try {
					// The MIME type comes from the extension, so "jpg" and "jpeg" both give JPEG.
					return new HttpResult(fileEndings.get(ending), imageResource.get().getAsByteArray());
				} catch (ResourceException e) {
					// A read failure ends the lookup; later retrievers are not tried.
					throw new InternalServiceException("Could not load " + imagePath, e);
				}
			}
		}
		// Reached when no retriever is registered or none returned a resource.
		throw new InternalServiceException("Image not found on server " + imagePath);
	}
}
